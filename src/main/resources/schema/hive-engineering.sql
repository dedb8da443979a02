-- The Hive tables whose partitions CPMDailyBatchStatus and STBChannelDailyMapper register: each an
-- external parquet table over the directory that its job writes, partitioned by day.
CREATE DATABASE IF NOT EXISTS engineering;

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_hourly_cm_ul (
  cust_acct string, h string, mac_address_text string, fibernode string, amplifier string, site_id string,
  web_status string, docsis string, frequency_count bigint, snr_min double, snr_max double, power_min double,
  power_max double, snr string, power string, freq_snr_normal_pct double, freq_power_normal_pct double)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/engineering/cpm/hourly_cm_ul';

CREATE TABLE IF NOT EXISTS engineering.cpm_hourly_cm_dl LIKE engineering.cpm_hourly_cm_ul
LOCATION '/warehouse/staging01/engineering/cpm/hourly_cm_dl';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_hourly_ampli (
  amplifier string, h string, fibernode string, mac_u_populated bigint, abnormal_us_pct double, abnormal_up_pct double, abnormal_ds_pct double,
  abnormal_dp_pct double, abnormal_status_pct double, prefix_h string, alarm int)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/engineering/cpm/hourly_ampli';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_hourly_node (
  fibernode string, h string, mac_u_populated bigint, abnormal_us_pct double, abnormal_up_pct double, abnormal_ds_pct double,
  abnormal_dp_pct double, abnormal_status_pct double, prefix_h string, alarm int)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/engineering/cpm/hourly_node';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_pivot_hourly_cm_ul (
  fibernode string, amplifier string, mac_address_text string, cust_acct string,
  h_00 int, h_01 int, h_02 int, h_03 int, h_04 int, h_05 int,
  h_06 int, h_07 int, h_08 int, h_09 int, h_10 int, h_11 int,
  h_12 int, h_13 int, h_14 int, h_15 int, h_16 int, h_17 int,
  h_18 int, h_19 int, h_20 int, h_21 int, h_22 int, h_23 int)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/engineering/cpm/pivot_hourly_cm_ul';

CREATE TABLE IF NOT EXISTS engineering.cpm_pivot_hourly_cm_dl LIKE engineering.cpm_pivot_hourly_cm_ul
LOCATION '/warehouse/staging01/engineering/cpm/pivot_hourly_cm_dl';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_pivot_hourly_ampli (
  fibernode string, amplifier string,
  h_00 int, h_01 int, h_02 int, h_03 int, h_04 int, h_05 int,
  h_06 int, h_07 int, h_08 int, h_09 int, h_10 int, h_11 int,
  h_12 int, h_13 int, h_14 int, h_15 int, h_16 int, h_17 int,
  h_18 int, h_19 int, h_20 int, h_21 int, h_22 int, h_23 int)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/engineering/cpm/pivot_hourly_ampli';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_pivot_hourly_node (
  fibernode string,
  h_00 int, h_01 int, h_02 int, h_03 int, h_04 int, h_05 int,
  h_06 int, h_07 int, h_08 int, h_09 int, h_10 int, h_11 int,
  h_12 int, h_13 int, h_14 int, h_15 int, h_16 int, h_17 int,
  h_18 int, h_19 int, h_20 int, h_21 int, h_22 int, h_23 int)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/engineering/cpm/pivot_hourly_node';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_daily_ul_raw (
  mac_address string, mac_address_text string, ip_address string, ip_address_text string, device_type string,
  web_status string, device_status string, cmts_status string, cmts_ip_address string, last_tried_epoch bigint,
  epoch bigint, sysdescr string, serial_number string, mac_domain_index string, upstream_channel_set_id string,
  downstream_channel_set_id string, max_up_bandwidth string, max_down_bandwidth string, uptime string,
  status_on_cmts_epoch bigint, online_status_epoch bigint, lost_syncs string, docsis_capability string,
  config_file string, max_cpe string, ps_status string, if_index string, snr double, power double,
  modulation string, is_worst string, fec_correcteds string, fec_uncorrectables string, fec_unerroreds string,
  frequency bigint, impairment_status string)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/raw/engineering/cpm/status_upstream';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.cpm_daily_dl_raw (
  mac_address string, mac_address_text string, ip_address string, ip_address_text string, device_type string,
  web_status string, device_status string, cmts_status string, cmts_ip_address string, last_tried_epoch bigint,
  epoch bigint, sysdescr string, serial_number string, mac_domain_index string, upstream_channel_set_id string,
  downstream_channel_set_id string, max_up_bandwidth string, max_down_bandwidth string, uptime string,
  status_on_cmts_epoch bigint, online_status_epoch bigint, lost_syncs string, docsis_capability string,
  config_file string, max_cpe string, ps_status string, if_index string, snr double, power double,
  modulation string, is_worst string, fec_correcteds string, fec_uncorrectables string, fec_unerroreds string,
  interface_usage_by_cm string, frequency bigint, impairment_status string)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/raw/engineering/cpm/status_downstream';

CREATE EXTERNAL TABLE IF NOT EXISTS engineering.stb_channel_customer (
  mac string, sc string, channel string, channel_name string, category string, sc_1 string,
  event_dt string, end_event_dt string, cust_acct string, site_id string, duration_second bigint)
PARTITIONED BY (d string) STORED AS PARQUET
LOCATION '/warehouse/staging01/smartbox/channel_usage_customer';
