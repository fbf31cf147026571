-- Load into each data source (ds0, ds1, ...).
CREATE TABLE IF NOT EXISTS sharding_history_spare (
    module_name VARCHAR(20) NOT NULL PRIMARY KEY,
    migration_time VARCHAR(10),
    spare_time VARCHAR(10),
    spare_cache_time VARCHAR(10)
);
INSERT IGNORE INTO sharding_history_spare (module_name, migration_time, spare_time, spare_cache_time) VALUES
    ('flow', '02:00', '1', '1'),
    ('doc', '02:00', '3', '3'),
    ('odoc', '02:00', '3', '3');

CREATE TABLE IF NOT EXISTS wfc_requestbase (
    requestid BIGINT NOT NULL PRIMARY KEY,
    flowstatus INT,
    create_time DATETIME,
    update_time DATETIME
);
CREATE TABLE IF NOT EXISTS wfc_requestbase_all (
    requestid BIGINT NOT NULL PRIMARY KEY,
    flowstatus INT,
    create_time DATETIME,
    update_time DATETIME
);
CREATE TABLE IF NOT EXISTS wfc_operate_todo (
    requestid BIGINT NOT NULL,
    delete_type INT
);
