/*
 * Compresses and decompresses byte arrays in GZIP format entirely in memory. Both methods return
 * an empty array, never null, for null or empty input and whenever an exception occurs. A caller
 * therefore cannot tell corrupt input or a failure apart from empty data.
 */
package com.pelvador.framework.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

	/**
	 * 压缩
	 * @param bytes 要压缩的字节数组
	 * @return 压缩后的字节数组
	 */
	public static byte[] compress(byte[] bytes) {
		if (null == bytes || bytes.length == 0) {
			return new byte[0];
		}
		ByteArrayOutputStream byteos = null;
		GZIPOutputStream gzipOs = null;
		try {
			byteos = new ByteArrayOutputStream();
			gzipOs = new GZIPOutputStream(byteos);
			gzipOs.write(bytes);
		} catch (Exception e) {
			return new byte[0];
		} finally {
			//关闭流
			closeStream(gzipOs);
			closeStream(byteos);
		}

		// Runs after the finally block has closed gzipOs, which writes the remaining compressed
		// data and the GZIP trailer into byteos. A ByteArrayOutputStream still returns its bytes
		// after close.
		return byteos.toByteArray();
	}

	/**
	 * 解压
	 * @param bytes 要解压的字节数组
	 * @return 解压后的字节数组
	 */
	public static byte[] unCompress(byte[] bytes) {
		if (null == bytes || bytes.length == 0) {
			return new byte[0];
		}
		try (ByteArrayInputStream byteis = new ByteArrayInputStream(bytes);
			 GZIPInputStream gzipIs = new GZIPInputStream(byteis);
			 ByteArrayOutputStream byteos = new ByteArrayOutputStream()) {
			byte[] b = new byte[4096];
			int temp;
			// The read returns -1 at the end of the decompressed data, which stops the loop. Each
			// chunk holds at most 4096 bytes.
			while ((temp = gzipIs.read(b)) > 0) {
				byteos.write(b, 0, temp);
			}

			return byteos.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * 关闭流，忽略关闭时的异常
	 * @param stream 要关闭的流，可为 null
	 */
	private static void closeStream(Closeable stream) {
		if (null != stream) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
