/*
 * Spring Boot integration tests for file backups. Each task row is inserted straight into
 * backup_task and then read back through BackupTaskService to learn its id. The task is then
 * either run directly or scheduled through FileBackupTask, and the results are checked on disk and
 * in ScheduleService. Every test writes under its own JUnit temp folder, and every task name
 * starts with h5-, so the cleanup after each test removes only those rows and their history.
 */
package com.dortavel.ipcbutlerwindows.task.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlerwindows.entity.BackupTask;
import com.dortavel.ipcbutlerwindows.service.BackupTaskService;
import com.dortavel.ipcbutlerwindows.service.FileBackupService;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalTime;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileBackupTaskTest {

    @Resource
    private FileBackupTask fileBackupTask;

    @Resource
    private BackupTaskService backupTaskService;

    @Resource
    private FileBackupService fileBackupService;

    @Resource
    private ScheduleService scheduleService;

    @Resource
    private DataSource dataSource;

    @TempDir
    Path tmp;

    @AfterEach
    void clean() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // History rows are deleted first because their filter reads task ids from backup_task;
        // deleting the tasks first would empty that subquery and leave the history rows behind.
        jdbc.update("DELETE FROM backup_task_history WHERE backup_task_id IN (SELECT id FROM backup_task WHERE task_name LIKE 'h5-%')");
        jdbc.update("DELETE FROM backup_task WHERE task_name LIKE 'h5-%'");
    }

    @Test
    void runBackupRecordsHistoryAndRestoresAtBothTimes() throws Exception {
        File src = FileUtil.writeUtf8String("v1", tmp.resolve("src/a.txt").toFile()).getParentFile();
        String repo = tmp.resolve("repo").toString();
        // The cron is never used here because runBackup is called directly; store always sets
        // max_save_number to 1.
        BackupTask task = store("h5-run", "DAY", "0 0 0 * * ?", 1, src.getPath(), repo);
        backupTaskService.runBackup(task);
        String firstTime = task(task.getId()).getLastTime();
        // Waits more than a second so the two runs record different lastTime values, and restoring
        // at firstTime picks the v1 snapshot.
        Thread.sleep(1100);
        FileUtil.writeUtf8String("v2", new File(src, "a.txt"));
        backupTaskService.runBackup(task);

        BackupTask stored = task(task.getId());
        assertTrue(stored.getLastResult().contains("* Backup:"));
        // Two runs with max_save_number 1 are expected to leave exactly one history row.
        assertEquals(1, new JdbcTemplate(dataSource).queryForObject(
                "SELECT COUNT(*) FROM backup_task_history WHERE backup_task_id = ?", Integer.class, task.getId()));
        fileBackupService.restore(repo, tmp.resolve("r1").toString(), firstTime);
        fileBackupService.restore(repo, tmp.resolve("r2").toString(), null);
        assertEquals("v1", FileUtil.readUtf8String(tmp.resolve("r1/a.txt").toFile()));
        assertEquals("v2", FileUtil.readUtf8String(tmp.resolve("r2/a.txt").toFile()));
    }

    @Test
    void backupRefusesMissingSourceAndForeignTarget() {
        String missing = tmp.resolve("none").toString();
        assertEquals("备份源文件路径：" + missing + " 不存在！", assertThrows(IllegalArgumentException.class,
                () -> fileBackupService.backup(missing, tmp.resolve("repo").toString())).getMessage());
        File target = FileUtil.writeUtf8String("x", tmp.resolve("target/other.txt").toFile()).getParentFile();
        // The source here is the temp folder itself, which exists, so the only ground for refusal
        // is that the target already holds other.txt.
        assertEquals("备份目标路径：" + target.getPath() + " 非空文件夹！", assertThrows(IllegalArgumentException.class,
                () -> fileBackupService.backup(tmp.toString(), target.getPath())).getMessage());
    }

    @Test
    void onlyEnabledPeriodicTasksAreScheduledAndRun() throws Exception {
        String src = FileUtil.writeUtf8String("v1", tmp.resolve("src/a.txt").toFile()).getParent();
        // 两秒后触发（每天一次），测试期间只运行一次
        LocalTime at = LocalTime.now().plusSeconds(2);
        // Example: at 10:15:58 the shifted time is 10:16:00, which gives the cron 0 16 10 * * ?.
        String cron = at.getSecond() + " " + at.getMinute() + " " + at.getHour() + " * * ?";
        BackupTask periodic = store("h5-periodic", "DAY", cron, 1, src, tmp.resolve("p").toString());
        BackupTask disabled = store("h5-disabled", "DAY", "*/1 * * * * ?", 0, src, tmp.resolve("d").toString());
        BackupTask once = store("h5-once", "ONE", "*/1 * * * * ?", 1, src, tmp.resolve("o").toString());
        fileBackupTask.initFileBackupTasks();
        try {
            long end = System.currentTimeMillis() + 10000;
            // Polls every 200 ms for up to 10 seconds until the periodic run records a lastTime.
            while (task(periodic.getId()).getLastTime() == null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(new File(tmp.toFile(), "p/rdiff-backup-data").isDirectory());
        } finally {
            // True proves the task was scheduled with its id as job name and its task name as
            // group; deleting it in finally stops it firing later.
            assertTrue(scheduleService.deleteScheduleJob(String.valueOf(periodic.getId()), "h5-periodic"));
        }
        // False for the disabled task and the run-once task shows that init scheduled neither, and
        // the missing d folder shows the disabled task never ran.
        assertFalse(scheduleService.deleteScheduleJob(String.valueOf(disabled.getId()), "h5-disabled"));
        assertFalse(scheduleService.deleteScheduleJob(String.valueOf(once.getId()), "h5-once"));
        assertFalse(new File(tmp.toFile(), "d").exists());
    }

    private BackupTask store(String name, String mode, String cron, int state, String src, String target) {
        new JdbcTemplate(dataSource).update("INSERT INTO backup_task (task_name, backup_source_addr, backup_target_addr,"
                + " backup_run_mode, task_cron, max_save_number, state) VALUES (?, ?, ?, ?, ?, 1, ?)", name, src, target, mode, cron, state);
        // The row is read back by name to get its generated id; with duplicate names the first
        // match wins, and no match throws.
        return backupTaskService.list().stream().filter(t -> t.getTaskName().equals(name)).findFirst().orElseThrow();
    }

    private BackupTask task(Integer id) {
        return backupTaskService.list().stream().filter(t -> t.getId().equals(id)).findFirst().orElseThrow();
    }
}
