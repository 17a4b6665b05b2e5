/*
 * Stand-in for Walle's channel reader, which no registry here serves: reads the channel that the
 * packaging step wrote into the installed APK's Signing Block, as JSON in the pair with ID
 * 0x71777777.
 */
package com.meituan.android.walle;

import android.content.Context;

import cn.hutool.json.JSONUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class WalleChannelReader {

    private static final int CHANNEL_ID = 0x71777777;

    /** The "channel" of the installed APK, or null where the file, block, pair or key is missing. */
    public static String getChannel(Context context) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(context.getApplicationInfo().sourceDir));
            ByteBuffer apk = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = bytes.length - 22;
            while (apk.getInt(eocd) != 0x06054b50) {
                eocd--;
            }
            int centralDirectory = apk.getInt(eocd + 16);
            String magic = new String(bytes, centralDirectory - 16, 16, StandardCharsets.US_ASCII);
            if (!"APK Sig Block 42".equals(magic)) {
                return null;
            }
            int end = centralDirectory - 24;
            for (int pos = end + 24 - (int) apk.getLong(end); pos < end; ) {
                int length = (int) apk.getLong(pos);
                if (apk.getInt(pos + 8) == CHANNEL_ID) {
                    String json = new String(bytes, pos + 12, length - 4, StandardCharsets.UTF_8);
                    return JSONUtil.parseObj(json).getStr("channel");
                }
                pos += 8 + length;
            }
        } catch (Exception e) {
            // no file, no ZIP end record, or a block cut short: no channel
        }
        return null;
    }
}
