/*
 * Checked exception that carries only a message, for failed envelope work.
 */
package Union;

/**
 * 签名信封处理异常
 */
public class UnionException extends Exception {

    public UnionException(String message) {
        super(message);
    }
}
