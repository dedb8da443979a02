/*
 * Rebuilds the channel master CSV by comparing it with a second channel CSV in one Spark SQL
 * query. Channels found only in the second input are added, and master channels that lost their
 * match get an extra "not in use" row dated yesterday. The result is staged in a temporary
 * directory, then read back and written over the master directory, and the temporary directory is
 * removed.
 */
package co.id.jallaza.engineering

import org.apache.spark.{SparkConf,SparkContext}
import org.apache.spark.sql.SparkSession

import org.apache.hadoop.fs.{FileSystem,Path}
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object EPGUpdater {
    def main(args: Array[String]) {
        val APPNAME = "EPG Updater"
        val conf = new SparkConf().setAppName(APPNAME)
        val sc = new SparkContext(conf)
        val spark = SparkSession.builder().config(conf).getOrCreate()
        import spark.implicits._

        val MASTER_DIR = args(0)
        val JOIN_DIR = args(1)
        val TMP_DIR = "/tmp/junk/tmp.engineering.epg.channel"
        val fs = FileSystem.get(sc.hadoopConfiguration)
        // Yesterday's date followed by the fixed literal time 23:59:59, since digits, spaces and
        // colons are not pattern letters.
        val getdate = LocalDate.now.minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd 23:59:59"))

        // Columns are taken by position, so both inputs must list id, name, category and first
        // date in that order.
        val df01 = spark.read.csv(MASTER_DIR).selectExpr("cast(_c0 as string) as channel_id","_c1 as channel_name","_c2 as category","_c3 as first_date")
        val df02 = spark.read.csv(JOIN_DIR).selectExpr("cast(_c0 as string) as channel_id","_c1 as channel_name","_c2 as category","_c3 first_date")
        df01.createOrReplaceTempView("v_df01")
        df02.createOrReplaceTempView("v_df02")

        // Channels only in the join input are added; unmatched master channels are marked not in use as of yesterday
        val q = s"""
            SELECT
                CASE WHEN channel_id IS NULL THEN channel_id_2 ELSE channel_id END channel_id,
                CASE WHEN channel_id IS NULL THEN channel_name_2 ELSE '- NOT IN USE -' END channel_name,
                CASE WHEN channel_id IS NULL THEN category_2 ELSE 'none' END category,
                CASE WHEN channel_id IS NULL THEN first_date_2 ELSE '${getdate}' END first_date
            FROM (
                SELECT A.channel_id,A.channel_name,A.category,A.first_date,B.channel_id channel_id_2,B.channel_name channel_name_2,B.category category_2,B.first_date first_date_2
                FROM v_df01 A FULL OUTER JOIN v_df02 B ON A.channel_id=B.channel_id AND A.channel_name=B.channel_name AND A.category=B.category  
                WHERE A.channel_id IS NULL OR B.channel_id IS NULL
                MINUS
                SELECT A.*,null,null,null,null FROM v_df01 A JOIN v_df02 B ON A.channel_id=B.channel_id
            ) x
            UNION
            SELECT * FROM v_df01
            """
        // Written to a temp dir first, since the master dir is both read and overwritten
        spark.sql(q).
            coalesce(1).
            write.
            mode("overwrite").
            option("delimiter",",").
            csv(TMP_DIR)

        // Reading the staged copy back breaks the dependency on MASTER_DIR, so the overwrite below
        // does not delete the data it reads.
        val df03 = spark.read.csv(TMP_DIR).selectExpr("cast(_c0 as string) as channel_id","_c1 as channel_name","_c2 as category","_c3 as first_date")
        df03.write.mode("overwrite").csv(MASTER_DIR)
        
        // Runs only after the master is rewritten, because the staged copy is the only other copy
        // of the result.
        fs.delete(new Path(TMP_DIR))

        spark.stop()
    }
}
