CREATE TABLE IF NOT EXISTS cc_counter (
  id BIGINT NOT NULL PRIMARY KEY,
  target_id BIGINT NOT NULL,
  target_type VARCHAR(100),
  pv BIGINT NOT NULL DEFAULT 0,
  ip BIGINT NOT NULL DEFAULT 0,
  rec_date DATETIME,
  KEY idx_counter_target (target_id, rec_date)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cc_counter_total (
  target_id BIGINT NOT NULL PRIMARY KEY,
  target_type VARCHAR(100),
  pv_total BIGINT NOT NULL DEFAULT 0,
  ip_total BIGINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cc_counter_rank (
  id BIGINT NOT NULL PRIMARY KEY,
  target_id BIGINT NOT NULL,
  target_type VARCHAR(100),
  pv_total BIGINT NOT NULL DEFAULT 0,
  ip_total BIGINT NOT NULL DEFAULT 0,
  type INT NOT NULL,
  create_at DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cc_setting (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  value VARCHAR(1000),
  description VARCHAR(1000),
  create_at DATETIME,
  update_at DATETIME
) DEFAULT CHARSET=utf8mb4;
