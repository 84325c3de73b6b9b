-- IPC Butler 本地数据库（SQLite），启动时执行：只建不存在的表，种子数据用 INSERT OR IGNORE

-- 运维任务与文件备份任务
CREATE TABLE IF NOT EXISTS om_task (
    id                   INTEGER PRIMARY KEY AUTOINCREMENT,
    sn                   TEXT UNIQUE NOT NULL,
    status               TEXT,
    task_msg             TEXT,
    task_reception_time  INTEGER,
    code                 TEXT,
    task_name            TEXT,
    task_cron            TEXT,
    execute_type         TEXT,
    sub_execute_type     TEXT,
    execute_control      INTEGER,
    sub_tasks            TEXT,
    start_download_time  INTEGER,
    finish_download_time INTEGER
);
CREATE TABLE IF NOT EXISTS om_task_download_detail_record (
    id                        INTEGER PRIMARY KEY AUTOINCREMENT,
    sn                        TEXT,
    file_name                 TEXT,
    progress                  INTEGER,
    file_download_start_time  INTEGER,
    file_download_finish_time INTEGER
);
CREATE TABLE IF NOT EXISTS om_task_execution_info (
    id                           INTEGER PRIMARY KEY AUTOINCREMENT,
    sn                           TEXT,
    progress_record_key          TEXT UNIQUE,
    start_execute_time           INTEGER,
    finish_execute_time          INTEGER,
    source_file_download_records TEXT
);
CREATE TABLE IF NOT EXISTS om_task_script_execution (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    sn                  TEXT,
    progress_record_key TEXT,
    template_code       TEXT,
    script_file_name    TEXT,
    start_execute_time  INTEGER,
    finish_execute_time INTEGER,
    exit_code           INTEGER,
    execute_output      TEXT
);
CREATE TABLE IF NOT EXISTS backup_task (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    task_name          TEXT,
    backup_source_addr TEXT,
    backup_target_addr TEXT,
    backup_run_mode    TEXT,
    task_cron          TEXT,
    backup_strategy    TEXT,
    max_save_number    INTEGER DEFAULT 1,
    state              INTEGER DEFAULT 0,
    last_time          TEXT,
    last_result        TEXT,
    next_time          TEXT,
    create_time        TEXT,
    periodic_task      INTEGER DEFAULT 0,
    copies             INTEGER
);
CREATE TABLE IF NOT EXISTS backup_task_history (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    backup_task_id INTEGER,
    back_time      TEXT,
    backup_result  TEXT
);

-- 系统设置、设备注册信息、策略、事件回溯、软件
CREATE TABLE IF NOT EXISTS sys_setting (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    issue_file_path TEXT
);
CREATE TABLE IF NOT EXISTS facility_register_info (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id INTEGER,
    tenant_id TEXT,
    facility_code TEXT,
    secret_key TEXT,
    token TEXT,
    mqtt_addr_host TEXT,
    mqtt_addr_port TEXT,
    gateway_host TEXT,
    gateway_port TEXT,
    register_code INTEGER,
    register_msg TEXT,
    register_expiration_time INTEGER,
    token_update_time INTEGER
);
CREATE TABLE IF NOT EXISTS hardware_strategy (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    request_id TEXT,
    hardware_type TEXT,
    do_type INTEGER
);
CREATE TABLE IF NOT EXISTS port_control (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    request_id TEXT,
    port INTEGER,
    do_type INTEGER
);
CREATE TABLE IF NOT EXISTS software_template (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    request_id TEXT,
    software_name TEXT,
    list_type TEXT
);
CREATE TABLE IF NOT EXISTS software_install (
    id INTEGER PRIMARY KEY,
    file_name TEXT,
    file_size TEXT,
    version TEXT,
    file_url TEXT,
    description TEXT,
    created_by TEXT,
    created_time TEXT
);
CREATE TABLE IF NOT EXISTS incident_recall (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    outlier_desc TEXT,
    upsert_time INTEGER,
    warning_level INTEGER
);
CREATE TABLE IF NOT EXISTS ipc_butler_config (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    "key" TEXT NOT NULL UNIQUE,
    "value" TEXT
);
CREATE TABLE IF NOT EXISTS strategy (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    method TEXT NOT NULL UNIQUE,
    mqtt_rpc_data_message TEXT
);
-- 种子数据：issueFilePath 相对于程序目录
INSERT OR IGNORE INTO sys_setting (id, issue_file_path) VALUES (1, 'issueFile');
INSERT OR IGNORE INTO ipc_butler_config ("key", "value") VALUES ('localConfigEnabled', '0');
INSERT OR IGNORE INTO ipc_butler_config ("key", "value") VALUES ('remoteConfigEnabled', '0');

-- 本地策略种子数据：硬件管控、软件名单、端点监控（/ipcButlerConfig/getLocalConfig 读取）
INSERT OR IGNORE INTO strategy (method, mqtt_rpc_data_message) VALUES ('controll_local', '{"requestId":0,"bizRequestId":"local","method":"controll","sendTime":0,"params":"{\"condition\":[]}"}');
INSERT OR IGNORE INTO strategy (method, mqtt_rpc_data_message) VALUES ('WhiteList_local', '{"requestId":0,"bizRequestId":"local","method":"WhiteList","sendTime":0,"params":"{\"type\":\"black\",\"softwareList\":[]}"}');
INSERT OR IGNORE INTO strategy (method, mqtt_rpc_data_message) VALUES ('attrMonitor_local', '{"requestId":0,"bizRequestId":"local","method":"attrMonitor","sendTime":0,"params":"[{\"reportIncidentIdentifier\":\"CpuLoadHigh\",\"reportIncidentName\":\"CPU负载过高\",\"thresholdValue\":90,\"enable\":1},{\"reportIncidentIdentifier\":\"CpuTempHigh\",\"reportIncidentName\":\"CPU温度过高\",\"thresholdValue\":85,\"enable\":1},{\"reportIncidentIdentifier\":\"DiskTemperatureHigh\",\"reportIncidentName\":\"硬盘温度过高\",\"thresholdValue\":60,\"enable\":1},{\"reportIncidentIdentifier\":\"DiskUsedHigh\",\"reportIncidentName\":\"硬盘使用率过高\",\"thresholdValue\":90,\"enable\":1},{\"reportIncidentIdentifier\":\"DiskPartUsedHigh\",\"reportIncidentName\":\"硬盘分区使用率过高\",\"thresholdValue\":90,\"enable\":1},{\"reportIncidentIdentifier\":\"MemoryLoadHigh\",\"reportIncidentName\":\"内存负载过高\",\"thresholdValue\":90,\"enable\":1},{\"reportIncidentIdentifier\":\"GpuTempHigh\",\"reportIncidentName\":\"GPU温度过高\",\"thresholdValue\":85,\"enable\":1},{\"reportIncidentIdentifier\":\"BoardTempHigh\",\"reportIncidentName\":\"主板温度过高\",\"thresholdValue\":80,\"enable\":1}]"}');

-- 设备属性：每次采集一行，保留15天
CREATE TABLE IF NOT EXISTS facility_attr (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    attr_name       TEXT,
    attr_identifier TEXT,
    data_unit       TEXT,
    upsert_time     INTEGER,
    attr_data       TEXT,
    attr_details    TEXT
);
CREATE INDEX IF NOT EXISTS idx_facility_attr_identifier_time ON facility_attr (attr_identifier, upsert_time);
CREATE INDEX IF NOT EXISTS idx_facility_attr_time ON facility_attr (upsert_time);
