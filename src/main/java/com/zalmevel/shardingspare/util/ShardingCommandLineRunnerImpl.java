/*
 * Marks that application startup has finished: Spring Boot calls run once the context is up, and
 * run sets a static flag that other code can read.
 */
package com.zalmevel.shardingspare.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 启动完成后设置启动结束标记
 */
@Component
public class ShardingCommandLineRunnerImpl implements CommandLineRunner {

    private static final Log logger = LogFactory.getLog(ShardingCommandLineRunnerImpl.class);

    /**
     * Stays false until run executes after context startup.
     */
    public static boolean startEnd = false;

    @Override
    public void run(String... args) throws Exception {
        logger.info("==============ShardingCommandLineRunnerImpl==============");
        startEnd = true;
    }
}
