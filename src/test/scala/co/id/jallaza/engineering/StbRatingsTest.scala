/*
 * Tests three rating jobs that aggregate per-customer viewing into jallaza_smartbox Cassandra
 * tables: app use by day and month, ad airings by channel, and channel use by slot, age and arpu.
 * Each test writes its parquet inputs in a session stopped before the job runs. It then truncates
 * the target tables, calls main with a month or a day and compares sorted rows.
 */
package co.id.jallaza.engineering

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import JobSupport._

class StbRatingsTest {
  private val channelCustomers = "/warehouse/staging01/smartbox/channel_usage_customer"

  @Test def appRatingCountsViewsAndCustomersByDayAndMonth(): Unit = {
    val usage = "/warehouse/staging01/smartbox/app_usage_customer"
    usingPaths(usage) {
      withSpark(_.sql("""select * from values ('Netflix','2018-01-02 10:00:00','C1','20180102'), ('Netflix','2018-01-02 11:00:00','C1','20180102'),
          ('Netflix','2018-01-02 12:00:00','C2','20180102'), ('Netflix','2018-01-03 10:00:00','C1','20180103')
          as t(pkg_name,event_dt,cust_acct,d)""").write.partitionBy("d").parquet(usage))
      // take(2) gives the daily tables and drop(2) the monthly ones, each pair asserted alike.
      val tables = Seq("daily_usage_by_app", "app_usage_by_day", "monthly_usage_by_app", "app_usage_by_month").map("jallaza_smartbox." + _)
      truncate(tables: _*)

      STBAppRating.main(Array("201801"))

      for (table <- tables.take(2))
        // App names come out lower-cased: on 2018-01-02 views by C1, C1 and C2 give 3 views and 2
        // customers.
        assertEquals(Seq("netflix,20180102,3,2", "netflix,20180103,1,1"), cassandraRows(s"select app,d,num_views,num_customers from $table"))
      for (table <- tables.drop(2))
        // Over the month C1's views on both days add up to 4, while C1 still counts once among the
        // 2 customers.
        assertEquals(Seq("netflix,201801,4,2"), cassandraRows(s"select app,m,num_views,num_customers from $table"))
    }
  }

  @Test def channelAdsRatesAnAiringByTheBoxesTunedToItsChannel(): Unit = {
    val (ads, btsChannels, videos) = ("/warehouse/raw/engineering/smartbox/ad_channel_usage", "/warehouse/raw/engineering/epg/bts_channel", "/warehouse/raw/inhouse/ads_video")
    usingPaths(channelCustomers, ads, btsChannels, videos) {
      withSpark { spark =>
        // During the airing, 20:15:00 to 20:15:30 on channel 5, B1 watches 5 and B2 watches 6; B3
        // watched 5 in the morning, and B4's box was off.
        spark.sql("""select * from values ('B1','C1','5','2018-01-02 20:00:00','2018-01-02 21:00:00'),
            ('B2','C2','6','2018-01-02 20:10:00','2018-01-02 20:30:00'), ('B3','C3','5','2018-01-02 08:00:00','2018-01-02 09:00:00'),
            ('B4','C4','-1','2018-01-02 20:00:00','2018-01-02 21:00:00') as t(sc,cust_acct,channel,event_dt,end_event_dt)""")
          .write.parquet(channelCustomers + "/d=20180102")
        // A 30-second airing on CH5 at 20:15 whose video_id is spot.mp4, while ads_video names it
        // spot, the form the output uses.
        spark.sql("""select 'CH5' channel_code, '2018-01-02' date_schedule, '00:00:30' duration_video, 'Play' airing_status,
            timestamp'2018-01-02 20:15:00' airing_date, 'Spot' tvc_description, 'Client' client_name, 'spot.mp4' video_id""")
          .write.parquet(ads + "/d=20180102")
        // Maps CH5 to channel 5, so the airing is matched against viewings of channel 5.
        spark.sql("select 'CH5' channel_code, '5' channel_no, 'Five' channel_name").write.parquet(btsChannels)
        spark.sql("select 'spot' video_file, 'Agent' agent, 'Maker' advertiser, 'Soap' product, 'Home' category").write.parquet(videos)
      }
      truncate("jallaza_smartbox.ads_channel_performance_by_ads", "jallaza_smartbox.list_ads_channel_by_day")

      STBChannelAds.main(Array("20180102"))

      // num_stb 1 is B1, on channel 5 during the airing. total_stb 2 also counts B2 on channel 6,
      // while B3's morning viewing and B4 on -1 are left out. tvr is 1 of 2, 50.0.
      assertEquals(Seq("spot,20180102,Five,00:00:30,1,2,50.0,Soap"),
        cassandraRows("select video_id,d,channel_name,duration,num_stb,total_stb,tvr,product from jallaza_smartbox.ads_channel_performance_by_ads"))
      assertEquals(Seq("20180102,spot,Soap,Agent,Maker"), cassandraRows("select d,video_id,product,agent,advertiser from jallaza_smartbox.list_ads_channel_by_day"))
    }
  }

  @Test def channelRatingSplitsViewingBySlotAgeAndArpu(): Unit = {
    val (customers, statements) = ("/warehouse/raw/amsp/custmaster", "/warehouse/raw/amsp/statement_info")
    usingPaths(channelCustomers, customers, statements) {
      withSpark { spark =>
        // C1 watches channel 5 at night and in the morning, C2 in the evening; C1's box is off
        // at 21:00, and channel 9 is not in the EPG.
        spark.sql("""select * from values ('B1','C1','5','Five','2018-01-02 03:00:00',600), ('B1','C1','5','Five','2018-01-02 10:00:00',600),
            ('B2','C2','5','Five','2018-01-02 20:00:00',300), ('B1','C1','-1',null,'2018-01-02 21:00:00',60), ('B2','C2','9',null,'2018-01-02 22:00:00',60)
            as t(sc,cust_acct,channel,channel_name,event_dt,duration_second)""").write.parquet(channelCustomers + "/d=20180102")
        // C1 is 28 and pays 500000 a month; C2's birth date is unknown, and pays at most 200000.
        spark.sql("select * from values ('C1',cast(631152000000 as bigint)), ('C2',null) as t(cust_acct,birth_date)").write.parquet(customers)
        spark.sql("select * from values ('C1','500000'), ('C2','100000'), ('C2','200000') as t(cust_acct,rate)").write.parquet(statements + "/m=201801")
      }
      // The assertions below address these tables by position, tables(0) to tables(6).
      val tables = Seq("ch_usage_by_month", "ch_usage_tslot_by_month", "ch_usage_tslot_age_by_month", "ch_usage_tslot_arpu_by_month",
        "hourly_usage_by_ch", "daily_usage_by_ch", "monthly_usage_by_ch").map("jallaza_smartbox." + _)
      truncate(tables: _*)

      STBChannelRating.main(Array("201801"))

      // Channel -1 is named OFF and names are upper-cased. Channel 9, with no name, leaves no row.
      // Channel 5 has C1 and C2, 3 views and 600+600+300 = 1500 seconds.
      assertEquals(Seq("-1,OFF,1,1,60", "5,FIVE,2,3,1500"), cassandraRows("select channel,channel_name,cnt_cust_acct,cnt_view,sum_duration from " + tables(0)))
      // 03:00 falls in graveyard, 10:00 in regular, and 20:00 and 21:00 in primetime.
      assertEquals(Seq("-1,0,0,0,0,1,1", "5,1,1,1,1,1,1"), cassandraRows(
        "select channel,graveyard_cust_acct,graveyard_view,regular_cust_acct,regular_view,primetime_cust_acct,primetime_view from " + tables(1)))
      // C1 lands in 20_30yo, and C2, with no birth date, lands in 00_20yo, as its 20:00 primetime
      // view of 5 shows.
      assertEquals(Seq("-1,0,0,1,0", "5,1,1,0,1"), cassandraRows(
        "select channel,graveyard_cust_20_30yo,regular_view_20_30yo,primetime_cust_20_30yo,primetime_view_00_20yo from " + tables(2)))
      // C1's 500000 falls in arpu_mid, covering its 10:00 and 21:00 views. C2's higher rate of
      // 200000 falls in arpu_low, covering its 20:00 view.
      assertEquals(Seq("-1,0,1,0", "5,1,0,1"), cassandraRows(
        "select channel,regular_view_arpu_mid,primetime_view_arpu_mid,primetime_view_arpu_low from " + tables(3)))
      // h is each event's hour: FIVE at 20 from C2's view, OFF at 21 from C1's box being off.
      assertEquals(Seq("FIVE,2018010220,1,1,1", "OFF,2018010221,1,1,1"), cassandraRows(
        "select channel_name,h,num_views,num_customers,num_boxes from " + tables(4) + " where h in ('2018010220','2018010221') allow filtering"))
      // With a single day in the month, the daily and monthly counts match: 3 views of FIVE by 2
      // customers, and 1 of OFF.
      assertEquals(Seq("FIVE,20180102,3,2", "OFF,20180102,1,1"), cassandraRows("select channel_name,d,num_views,num_customers from " + tables(5)))
      assertEquals(Seq("FIVE,201801,3,2", "OFF,201801,1,1"), cassandraRows("select channel_name,m,num_views,num_customers from " + tables(6)))
    }
  }
}
