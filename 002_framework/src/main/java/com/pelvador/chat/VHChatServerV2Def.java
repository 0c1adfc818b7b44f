/*
 * Connection settings for an IM group session. group_list keeps insertion order, and that order is
 * the order in which ChatServerV2 joins the groups.
 */
package com.pelvador.chat;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class VHChatServerV2Def {

    /**
     * 群聊连接信息，来自 join 结果中的 tim_connection_info
     */
    public static class ConnectConfigInfo {
        public Context context;
        public String sdk_app_id;
        public String user_id;
        public String user_sig;
        // group_id -> group_type
        public Map<String, String> group_list = new LinkedHashMap<>();
    }
}
