/*
 * Reads and writes length-framed messages on socket channels. A frame is a fixed-size header,
 * whose size field gives the whole frame length, followed by the body. Reads pull exactly the
 * requested byte counts and return header and body joined as one string, or an empty string when
 * the frame cannot be read.
 */
package com.obdalix.participantinterface.transport;

import com.obdalix.pi.message.shared.MessageValues;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketMessageIo {
    private Logger logger = LoggerFactory.getLogger(SocketMessageIo.class);
    
    private SocketChannel channel;
    private Integer headerSize = MessageValues.headerSize;
    private Integer sizeStartPosition = MessageValues.messageSizeStartPosition;
    private Integer sizeLength = MessageValues.messageSizeLength;
    
    private HashMap<String, Boolean> readFlags = new HashMap<>();
    private HashMap<String, Boolean> writeFlags = new HashMap<>();
    
    private Boolean active = false;
    
    /**
     * Returns true only after every byte has gone out; a channel write of zero bytes simply
     * repeats, and any exception returns false.
     */
    public boolean writeMessage(SocketChannel channel, String message) {
        try {
            byte[] bytemessage = message.getBytes();

            Integer remaining = bytemessage.length;

            ByteBuffer src = ByteBuffer.wrap(bytemessage);
            
            while (remaining != 0) {
                Integer writtenBytes = channel.write(src);
                if (writtenBytes > 0) {
                    remaining = remaining - writtenBytes;
                    // Calling compact and then flip moves the unsent bytes to the buffer start and
                    // readies them, so the next write resumes where this one stopped.
                    src.compact();
                    src.flip();
                }
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public String readMessage(SocketChannel channel) {
        // The channel read last is the one the one-argument readBytes reads from
        this.channel = channel;
        String message = "";
        byte[] headerBytes = readBytes(channel, headerSize);
        if (headerBytes != null) {
            Integer bodyLength = parseMessageLength(headerBytes);
            if (bodyLength < 0) {
                logger.error("Read message - invalid message length in header");
                return message;
            }
            byte[] bodyBytes = readBytes(channel, bodyLength);
            if (bodyBytes != null) {
                // The returned string keeps the header in front of the body, so callers see the
                // whole frame.
                byte[] messageBytes = new byte[bodyLength + headerSize];
                System.arraycopy(headerBytes, 0, messageBytes, 0, headerSize);
                System.arraycopy(bodyBytes, 0, messageBytes, headerSize, bodyLength);
                message = new String(messageBytes);
            }
        }
        return message;
    }
    
    /**
     * Returns the body length, or -1 when the size field is not a number or is smaller than the
     * header; with a 20-byte header, for instance, a field reading 150 yields 130.
     */
    private Integer parseMessageLength(byte[] messageBytes) {
        String messageString = new String(messageBytes);
        String sizeString = messageString.substring(sizeStartPosition, sizeStartPosition + sizeLength);
        Integer messageSize;
        try {
            messageSize = Integer.parseInt(sizeString);
        }
        catch (NumberFormatException ex) {
            return -1;
        }
        if (messageSize < headerSize) {
            return -1;
        }
        return messageSize - headerSize;
    }
    
    public byte[] readBytes(Integer size) {
        return readBytes(this.channel, size);
    }
    
    /**
     * Returns exactly size bytes, or null when size is null or negative, the channel is not
     * connected, the peer closes midway or a read throws; a size of zero gives an empty array.
     */
    public byte[] readBytes(SocketChannel channel, Integer size) {
        byte[] bytes = null;
        if (size == null || size < 0) {
            return null;
        }
        Integer remaining = size;
        bytes = new byte[size];
        if (channel.isConnected()) {
            try {
                // On a non-blocking channel a read can return zero, and the loop keeps reading
                // until the rest arrives.
                while (remaining != 0) {
                    ByteBuffer buffer = ByteBuffer.allocate(remaining);
                    Integer readBytes = channel.read(buffer);
                    if (readBytes < 0) {
                        // peer closed the connection
                        bytes = null;
                        break;
                    }
                    if (readBytes > 0) {
                        // Each chunk lands at offset size minus remaining, so with size 10 and a
                        // first read of 4, the next chunk starts at index 4.
                        System.arraycopy(buffer.array(), 0, bytes, size - remaining, readBytes);
                        remaining = remaining - readBytes;
                    }
                }
            }
            catch (Exception exc) {
                logger.error("Read message - " + exc.getMessage());
                bytes = null;
            }
        }
        else {
            bytes = null;
        }
        return bytes;
    }
    
}
