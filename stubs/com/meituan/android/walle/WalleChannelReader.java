/*
 * Stand-in for Walle's channel reader, which no registry here serves: reads the channel that the
 * packaging step wrote into the installed APK's Signing Block, as JSON in the pair with ID
 * 0x71777777.
 */
package com.meituan.android.walle;

import android.content.Context;

import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public final class WalleChannelReader {

    private static final int CHANNEL_ID = 0x71777777;

    /** The "channel" of the installed APK, or null where the file, block, pair or key is missing. */
    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        try (FileChannel file = FileChannel.open(Paths.get(apk))) {
            // Only the ZIP end record (22 bytes, a comment of up to 65535) and the block are read.
            long tailStart = Math.max(0, file.size() - 22 - 0xffff);
            ByteBuffer tail = read(file, tailStart, (int) (file.size() - tailStart));
            int eocd = tail.limit() - 22;
            while (tail.getInt(eocd) != 0x06054b50) {
                eocd--;
            }
            long centralDirectory = tail.getInt(eocd + 16) & 0xffffffffL;
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            String magic = new String(footer.array(), 8, 16, StandardCharsets.US_ASCII);
            if (!"APK Sig Block 42".equals(magic)) {
                return null;
            }
            long size = footer.getLong(0);
            ByteBuffer pairs = read(file, centralDirectory - size, (int) size - 24);
            while (pairs.hasRemaining()) {
                int length = (int) pairs.getLong();
                int next = pairs.position() + length;
                if (pairs.getInt() == CHANNEL_ID) {
                    String json = new String(pairs.array(), pairs.position(), length - 4,
                            StandardCharsets.UTF_8);
                    return JSONUtil.parseObj(json).getStr("channel");
                }
                pairs.position(next);
            }
        } catch (Exception e) {
            // no file, no ZIP end record, or a block cut short: no channel
        }
        return null;
    }

    private static ByteBuffer read(FileChannel file, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (file.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("file cut short");
            }
        }
        buffer.rewind();
        return buffer;
    }
}
