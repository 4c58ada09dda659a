/*
 * Keeps the application context that Spring hands over in a static field, so static code such as
 * ConfUtil.invoke can look up beans by name without injection.
 */
package cn.ps1.aolai.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存Spring上下文，供ConfUtil.invoke获取业务Bean
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        // Set once during container startup; until then context is null.
        context = ctx;
    }

    /**
     * 按名称获取Bean(上下文未就绪或Bean不存在时抛出异常)
     * @param name
     * @return
     */
    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
