/*
 * Turns exceptions thrown while handling a request into the failure map built by utils.failed, so
 * every error reply has the same map shape. Spring picks the most specific handler: a
 * FailedException passes its own message through unlogged, any other runtime exception is logged
 * and answered with the fixed key doFailed, and any remaining exception is logged and its message
 * returned.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 统一异常处理
 */
@RestControllerAdvice
public class AdviceService {
    private static Logger LOG = LoggerFactory.getLogger(AdviceService.class);

    @Autowired private UtilsService utils;

    @ExceptionHandler(FailedException.class)
    public Map<String, String> handleFailedException(FailedException ex) {
        return utils.failed(ex.getMessage());
    }

    @ExceptionHandler(RuntimeException.class)
    public Map<String, String> handleRuntimeException(RuntimeException ex) {
        LOG.error("RuntimeException...{}", ex.getMessage());
        return utils.failed("doFailed");
    }

    @ExceptionHandler(Exception.class)
    public Map<String, String> handleException(Exception ex) {
        LOG.error("Exception...{}", ex.getMessage());
        return utils.failed(ex.getMessage());
    }
}
