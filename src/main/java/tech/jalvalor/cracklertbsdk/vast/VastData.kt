package tech.jalvalor.cracklertbsdk.vast

import android.os.Parcel
import android.os.Parcelable
import android.util.Xml
import androidx.annotation.Keep
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * What a VAST document says about one ad: its creative (media files to play, the click-through
 * page), and the URLs to call on impression and on error.
 */
@Keep
class VastData(
    val creative: Creative?,
    val impressionUrls: List<String>,
    val errorUrls: List<String>,
) : Parcelable {

    @Keep
    class Creative(val mediaFiles: List<String>?, val clickThrough: String?)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (creative == null) 0 else 1)
        creative?.let {
            dest.writeStringList(it.mediaFiles ?: emptyList())
            dest.writeString(it.clickThrough)
        }
        dest.writeStringList(impressionUrls)
        dest.writeStringList(errorUrls)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VastData> {
            override fun createFromParcel(source: Parcel): VastData {
                val creative = if (source.readInt() == 1) {
                    Creative(ArrayList<String>().also { source.readStringList(it) }, source.readString())
                } else null
                val impressions = ArrayList<String>().also { source.readStringList(it) }
                val errors = ArrayList<String>().also { source.readStringList(it) }
                return VastData(creative, impressions, errors)
            }

            override fun newArray(size: Int): Array<VastData?> = arrayOfNulls(size)
        }

        /** Reads a VAST document; null when it is not one. */
        fun parse(xml: String): VastData? = try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val media = mutableListOf<String>()
            val impressions = mutableListOf<String>()
            val errors = mutableListOf<String>()
            var clickThrough: String? = null
            var sawVast = false
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "VAST" -> sawVast = true
                        "MediaFile" -> media += parser.nextText().trim()
                        "Impression" -> impressions += parser.nextText().trim()
                        "Error" -> errors += parser.nextText().trim()
                        "ClickThrough" -> clickThrough = parser.nextText().trim()
                    }
                }
                event = parser.next()
            }
            if (!sawVast) null else VastData(
                Creative(media.filter { it.isNotEmpty() }, clickThrough),
                impressions.filter { it.isNotEmpty() },
                errors.filter { it.isNotEmpty() },
            )
        } catch (_: Throwable) {
            null
        }
    }
}
