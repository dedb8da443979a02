-- The Cassandra keyspaces and tables that the jobs write their results to.
CREATE KEYSPACE IF NOT EXISTS jallaza_cpm WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE KEYSPACE IF NOT EXISTS jallaza_smartbox WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

-- CPMMiniBatchStatus
CREATE TABLE IF NOT EXISTS jallaza_cpm.hourly_alarm_up_by_cust_acct (
  cust_acct text, h text, mac_address_text text, fibernode text, amplifier text, site_id text, web_status text,
  docsis text, frequency_count bigint, snr_min double, snr_max double, power_min double, power_max double, snr text,
  power text, freq_snr_normal_pct double, freq_power_normal_pct double,
  PRIMARY KEY (cust_acct, h, mac_address_text));

CREATE TABLE IF NOT EXISTS jallaza_cpm.hourly_alarm_down_by_cust_acct (
  cust_acct text, h text, mac_address_text text, fibernode text, amplifier text, site_id text, web_status text,
  docsis text, frequency_count bigint, snr_min double, snr_max double, power_min double, power_max double, snr text,
  power text, freq_snr_normal_pct double, freq_power_normal_pct double,
  PRIMARY KEY (cust_acct, h, mac_address_text));

CREATE TABLE IF NOT EXISTS jallaza_cpm.hourly_alarm_by_ampli (
  amplifier text, h text, fibernode text, mac_u_populated bigint, abnormal_us_pct double, abnormal_up_pct double, abnormal_ds_pct double,
  abnormal_dp_pct double, abnormal_status_pct double, alarm int,
  PRIMARY KEY (amplifier, h, fibernode));

CREATE TABLE IF NOT EXISTS jallaza_cpm.hourly_alarm_by_node (
  fibernode text, h text, mac_u_populated bigint, abnormal_us_pct double, abnormal_up_pct double, abnormal_ds_pct double,
  abnormal_dp_pct double, abnormal_status_pct double, alarm int,
  PRIMARY KEY (fibernode, h));

-- CPMHourlyAlarm
CREATE TABLE IF NOT EXISTS jallaza_cpm.ampli_outage_by_day (
  d text, h text, amplifier text, fibernode text,
  PRIMARY KEY (d, h, amplifier, fibernode));

CREATE TABLE IF NOT EXISTS jallaza_cpm.node_outage_by_day (
  d text, h text, fibernode text,
  PRIMARY KEY (d, h, fibernode));

-- STBAppRating
CREATE TABLE IF NOT EXISTS jallaza_smartbox.daily_usage_by_app (
  app text, d text, num_views bigint, num_customers bigint,
  PRIMARY KEY (app, d));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.app_usage_by_day (
  d text, app text, num_views bigint, num_customers bigint,
  PRIMARY KEY (d, app));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.monthly_usage_by_app (
  app text, m text, num_views bigint, num_customers bigint,
  PRIMARY KEY (app, m));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.app_usage_by_month (
  m text, app text, num_views bigint, num_customers bigint,
  PRIMARY KEY (m, app));

-- STBChannelAds
CREATE TABLE IF NOT EXISTS jallaza_smartbox.ads_channel_performance_by_ads (
  video_id text, d text, channel_name text, airing_date timestamp, duration text,
  num_stb bigint, total_stb bigint, tvr double, agent text, advertiser text, product text, category text,
  PRIMARY KEY (video_id, d, channel_name, airing_date));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.list_ads_channel_by_day (
  d text, video_id text, product text, agent text, advertiser text,
  PRIMARY KEY (d, video_id));

-- STBChannelRating
CREATE TABLE IF NOT EXISTS jallaza_smartbox.ch_usage_by_month (
  month text, channel text, channel_name text, cnt_cust_acct bigint, cnt_view bigint, sum_duration bigint,
  PRIMARY KEY (month, channel, channel_name));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.ch_usage_tslot_by_month (
  month text, channel text, channel_name text,
  graveyard_cust_acct bigint, graveyard_view bigint, regular_cust_acct bigint, regular_view bigint,
  primetime_cust_acct bigint, primetime_view bigint,
  PRIMARY KEY (month, channel, channel_name));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.ch_usage_tslot_age_by_month (
  month text, channel text, channel_name text,
  graveyard_cust_00_20yo bigint, graveyard_view_00_20yo bigint, regular_cust_00_20yo bigint, regular_view_00_20yo bigint,
  primetime_cust_00_20yo bigint, primetime_view_00_20yo bigint, graveyard_cust_20_30yo bigint, graveyard_view_20_30yo bigint,
  regular_cust_20_30yo bigint, regular_view_20_30yo bigint, primetime_cust_20_30yo bigint, primetime_view_20_30yo bigint,
  graveyard_cust_30_40yo bigint, graveyard_view_30_40yo bigint, regular_cust_30_40yo bigint, regular_view_30_40yo bigint,
  primetime_cust_30_40yo bigint, primetime_view_30_40yo bigint, graveyard_cust_40_50yo bigint, graveyard_view_40_50yo bigint,
  regular_cust_40_50yo bigint, regular_view_40_50yo bigint, primetime_cust_40_50yo bigint, primetime_view_40_50yo bigint,
  graveyard_cust_50_60yo bigint, graveyard_view_50_60yo bigint, regular_cust_50_60yo bigint, regular_view_50_60yo bigint,
  primetime_cust_50_60yo bigint, primetime_view_50_60yo bigint, graveyard_cust_60yo bigint, graveyard_view_60yo bigint,
  regular_cust_60yo bigint, regular_view_60yo bigint, primetime_cust_60yo bigint, primetime_view_60yo bigint,
  PRIMARY KEY (month, channel, channel_name));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.ch_usage_tslot_arpu_by_month (
  month text, channel text, channel_name text,
  graveyard_cust_arpu_low bigint, graveyard_view_arpu_low bigint, regular_cust_arpu_low bigint, regular_view_arpu_low bigint,
  primetime_cust_arpu_low bigint, primetime_view_arpu_low bigint, graveyard_cust_arpu_mid bigint, graveyard_view_arpu_mid bigint,
  regular_cust_arpu_mid bigint, regular_view_arpu_mid bigint, primetime_cust_arpu_mid bigint, primetime_view_arpu_mid bigint,
  graveyard_cust_arpu_high bigint, graveyard_view_arpu_high bigint, regular_cust_arpu_high bigint, regular_view_arpu_high bigint,
  primetime_cust_arpu_high bigint, primetime_view_arpu_high bigint,
  PRIMARY KEY (month, channel, channel_name));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.hourly_usage_by_ch (
  channel_name text, h text, num_views bigint, num_customers bigint, num_boxes bigint,
  PRIMARY KEY (channel_name, h));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.daily_usage_by_ch (
  channel_name text, d text, num_views bigint, num_customers bigint,
  PRIMARY KEY (channel_name, d));

CREATE TABLE IF NOT EXISTS jallaza_smartbox.monthly_usage_by_ch (
  channel_name text, m text, num_views bigint, num_customers bigint,
  PRIMARY KEY (channel_name, m));
