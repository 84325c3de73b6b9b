/*
 * Builds the application's DataSource: a SQLite file in the program directory, wrapped in a Hikari
 * pool of up to four connections. Before returning, it runs db/schema.sql from the classpath
 * against that pool. The script runs on every start, so each of its statements must succeed when
 * the tables already exist.
 */
package com.dortavel.ipcbutlerwindows.config;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * 本地数据库：程序目录下的 SQLite 文件 ipcbutler.db，启动时执行 db/schema.sql 建表和种子数据
 */
@Configuration
public class DataSourceConfig {

    private static final Logger log = LoggerFactory.getLogger(DataSourceConfig.class);

    public static final String DB_FILE = "ipcbutler.db";

    /**
     * Spring calls close on shutdown, which closes the pool's connections.
     */
    @Bean(destroyMethod = "close")
    public DataSource dataSource() {
        String dbPath = ApplicationContext.getAppPath() + File.separator + DB_FILE;
        SQLiteConfig config = new SQLiteConfig();
        // 后台线程并发读写时等待锁，而不是直接报 database is locked
        config.setBusyTimeout(30000);
        // In WAL mode, readers keep working while one writer writes.
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        // 事务开始即取得写锁，避免读锁升级写锁时的死锁
        config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
        SQLiteDataSource sqLiteDataSource = new SQLiteDataSource(config);
        sqLiteDataSource.setUrl("jdbc:sqlite:" + dbPath);

        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDataSource(sqLiteDataSource);
        dataSource.setPoolName("sqlite");
        // SQLite allows one writer at a time whatever the pool size. The busy timeout and
        // IMMEDIATE mode make extra writers wait instead of failing at once.
        dataSource.setMaximumPoolSize(4);

        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("db/schema.sql"));
        populator.setSqlScriptEncoding("UTF-8");
        // A failing statement throws here and stops this bean from being created, and with it the
        // application context.
        populator.execute(dataSource);
        log.info("sqlite database ready: {}", dbPath);
        return dataSource;
    }
}
