/*
 * Writes strings to, and reads length-framed messages from, non-blocking socket channels. A read
 * first takes a fixed-size header and parses the total message length from a field at a fixed
 * offset in it. It then reads the remaining body and returns header plus body as one string. Both
 * directions loop until every byte has moved, and failures come back as false, an empty string or
 * null. The sizes and the offset come from MessageValues.
 */
package com.obdalix.participantinterface.hub.communication;

import com.obdalix.pi.message.shared.MessageValues;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClient {

    private Logger log = LoggerFactory.getLogger(TCPClient.class);

    /**
     * Null until readAndGetMessage first runs.
     */
    private SocketChannel client;
    private Integer headerSize = MessageValues.headerSize;
    private Integer messageSizeStartPosition = MessageValues.messageSizeStartPosition;
    private Integer messageSizeLength = MessageValues.messageSizeLength;

    private HashMap<String, Boolean> isAckReceived = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> isNAckReceived = new HashMap<String, Boolean>();
    private Boolean isConnected = false;

    public boolean sendMessage(SocketChannel client, String messageToSend){

        try {
            // Encodes with the platform default charset, as readAndGetMessage does when decoding.
            byte[] messageToSendBytes = messageToSend.getBytes();
            ByteBuffer sendBuffer = null;
            Integer messageTotalBytes = messageToSendBytes.length;
            Integer remainingBytes = messageTotalBytes;
            sendBuffer = ByteBuffer.wrap(messageToSendBytes);

            // A non-blocking channel may write fewer bytes than requested, or none, so the loop
            // repeats until the bytes written add up to the message length.
            while (remainingBytes != 0) {
                Integer bytesTransfered = client.write(sendBuffer);
                if (bytesTransfered > 0) {
                    remainingBytes = remainingBytes - bytesTransfered;
                    sendBuffer.compact();
                    sendBuffer.flip();
                }

            }
            return true;

        }
        catch (Exception ex)
        {
            // Any write failure, such as a closed channel, is reported as false, and TCPServer
            // then drops that connection.
            return false;
        }
    }

    /**
     * Returns the whole framed message, header included, or an empty string when the header or
     * body cannot be read; TCPServer.readMessage treats the empty string as a disconnect.
     */
    public String readAndGetMessage(SocketChannel client) throws IOException {

        // The channel read last is the one the one-argument readAndGetBytes reads from
        this.client = client;
        String returnValue = "";
        byte[] messageHeader = readAndGetBytes(client, headerSize);
        byte[] messageBody = null;
        if(messageHeader != null) {
            // A size of -1 from an unparsable header makes readAndGetBytes return null, so that
            // path also ends in an empty string.
            Integer messageBodySize = getMessageBodySizeFromHeaderBytes(messageHeader);
            messageBody =  readAndGetBytes(client, messageBodySize);
            if (messageBody != null) {
                byte[] message = new byte[messageBodySize + headerSize];
                System.arraycopy(messageHeader, 0, message, 0, headerSize);
                System.arraycopy(messageBody, 0, message, headerSize, messageBodySize);
                returnValue = new String(message);
            }
            else{
                returnValue = "";
            }
        }
        else{
            returnValue = "";
        }
        return returnValue;
    }

    private Integer getMessageBodySizeFromHeaderBytes(byte[] messageHeader){
        String headerString = new String(messageHeader);
        Integer returnValue;
        try {
            // The size field counts the whole message, header included, so the header size is
            // subtracted; for example, a field reading 0150 with a 50-byte header gives a 100-byte
            // body.
            returnValue = Integer.parseInt(headerString.substring(messageSizeStartPosition, messageSizeStartPosition + messageSizeLength)) - headerSize;
        }
        catch (NumberFormatException ex) {
            log.error("Read message - invalid message size in header");
            returnValue = -1;
        }
        return returnValue;

    }

    public byte[] readAndGetBytes(Integer sizeToRead) throws IOException{
        return  readAndGetBytes( client, sizeToRead);
    }

    /**
     * Reads exactly sizeToRead bytes and returns null if the size is null or negative, the channel
     * is not connected, the peer closes before all bytes arrive, or a read throws; a size of zero
     * returns an empty array without reading.
     */
    public byte[] readAndGetBytes(SocketChannel client, Integer sizeToRead) throws IOException{

        if (sizeToRead == null || sizeToRead < 0) {
            log.error("Read message - invalid message size " + sizeToRead);
            return null;
        }

        Integer remainingBytes = sizeToRead;
        ByteBuffer receiveBuffer = null;
        byte[] message = new byte[sizeToRead];

        if (client.isConnected()) {
            try
            {
                while (remainingBytes != 0) {
                    // The buffer is sized to the bytes still missing, so one read never takes
                    // bytes that belong to the next message.
                    receiveBuffer = ByteBuffer.allocate(remainingBytes);
                    Integer bytesTransfered = client.read(receiveBuffer);
                    // End of stream: the peer has closed the connection
                    if (bytesTransfered < 0) {
                        message = null;
                        break;
                    }
                    // Each chunk lands after those already copied; with sizeToRead 100 and 60
                    // remaining, a 25-byte read fills offsets 40 to 64, while a read of zero
                    // leaves the count unchanged and the loop tries again.
                    if (bytesTransfered > 0) {
                        System.arraycopy(receiveBuffer.array(), 0, message, sizeToRead - remainingBytes,  bytesTransfered);
                        remainingBytes = remainingBytes - bytesTransfered;
                    }
                }
            }
            catch (Exception ex){
                log.error("Read message - " + ex.getMessage());
                message = null;
            }
        }
        else{
            message = null;
        }
        return  message;

    }


}
