/*
 * Unchecked failure carrying a message key, which AdviceService sends back as info under status 0.
 */
package cn.ps1.aolai.utils;

/**
 * 业务失败异常，由AdviceService转为失败结果
 */
public class FailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FailedException() {
        super();
    }

    /**
     * @param msg 提示语的key，例如：overCounts
     */
    public FailedException(String msg) {
        super(msg);
    }
}
