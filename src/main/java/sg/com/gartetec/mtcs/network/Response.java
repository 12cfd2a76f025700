/*
 * NetworkClient.post fills status with the HTTP code, such as 200 or 404.
 */
package sg.com.gartetec.mtcs.network;

/**
 * Status and body of one HTTP reply. The body is never null: it is empty when the reply had none.
 */
public class Response {
    public int status;
    public byte[] body = new byte[0];
}
