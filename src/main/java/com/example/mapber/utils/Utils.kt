/*
 * A stateless helper object for screens that need to launch other apps, read device identifiers,
 * turn server JSON into an Estate, move image data, or show prices. The intent methods build URIs
 * (Google Maps directions, tel:, sms:, arbitrary URLs) and hand them to the Context. The
 * identifier methods are gated by API level and permission, and fall back to empty strings. The
 * object holds no state, so its methods can be called in any order. Only toCurrencyString uses the
 * private formatting helpers, and only formatDecimal uses getDecimalPattern to size the fraction
 * part.
 */
package com.example.mapber.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.Spinner
import androidx.core.app.ActivityCompat
import com.example.mapber.models.Estate
import com.example.mapber.models.SpinnerItem
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

object Utils {

    fun direct(ctx: Context, lat: String, lng: String) {
        // The empty appendPath adds a trailing slash, giving the path "/maps/dir/". The
        // destination joins the two strings with a comma, for example "10.7,106.6".
        var uriBuilder = Uri.Builder()
            .scheme("https")
            .authority("www.google.com")
            .appendPath("maps")
            .appendPath("dir")
            .appendPath("")
            .appendQueryParameter("api", "1")
            .appendQueryParameter("destination", "$lat,$lng")
        // Unlike call and sms, there is no resolveActivity check here, so the launch depends on
        // some app handling https URLs.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, uriBuilder.build())
        )
    }

    fun share(ctx: Context, subject: String, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser takes subject as its title and shows the app picker on each share.
        ctx.startActivity(Intent.createChooser(shareIntent, subject))
    }

    fun call(ctx: Context, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only fills in the number in the dialer and places no call itself.
        intent.data = Uri.parse("tel:$phoneNumber")
        // If no app can handle the intent, the method returns silently instead of throwing.
        if (intent.resolveActivity(ctx.packageManager) != null) {
            ctx.startActivity(intent)
        }
    }

    fun sms(ctx: Context, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with the sms: scheme limits the targets to messaging apps, with the number
        // prefilled.
        intent.data = Uri.parse("sms:$phoneNumber")
        if (intent.resolveActivity(ctx.packageManager) != null) {
            ctx.startActivity(intent)
        }
    }

    @Suppress("Deprecation")
    fun isInternetConnected(context: Context): Boolean {
        val cm: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, and the safe call turns that
        // into false. A network that is still connecting also counts as connected.
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork?.isConnectedOrConnecting == true
    }

    fun openURL(context: Context, url: String): Boolean {
        // ret becomes true only after startActivity returns, so any exception, such as a missing
        // handler, yields false and logs the stack trace.
        var ret = false
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            context.startActivity(i)
            ret = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    @Suppress("Deprecation")
    fun getImei(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var imei = ""
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // This is reached only with READ_PHONE_STATE granted, before API 29, which refuses the
            // id to ordinary apps. Otherwise, or when the device has no id, the result is the
            // empty string.
            imei = tm.deviceId ?: ""
        };
        return imei
    }

    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    fun getSerialNumber(context: Context): String {
        // Build.getSerial exists only from API 26 on, and from API 29 on it is refused to ordinary
        // apps. Other devices and missing permission all yield the empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return Build.getSerial()
            }
        }
        return ""
    }

    @Throws(JSONException::class)
    fun getEstateFromJson(jsonObject: JSONObject): Estate {
        // Every field is read with a throwing getter, so a missing key or a wrong type aborts the
        // whole parse with JSONException.
        val Id = jsonObject.getString("Id");
        val CatRealEstatesTypeId = jsonObject.getString("CatRealEstatesTypeId");
        val CatRealEstatesExchangeId = jsonObject.getString("CatRealEstatesExchangeId");
        val CatCountryId = jsonObject.getString("CatCountryId");
        val CatCityId = jsonObject.getString("CatCityId");
        val CatDistrictId = jsonObject.getString("CatDistrictId");
        val CatDirectionId = jsonObject.getString("CatDirectionId");
        val CatUnitDetailId = jsonObject.getString("CatUnitDetailId");
        val Title = jsonObject.getString("Title");
        val Address = jsonObject.getString("Address");
        val Area = jsonObject.getString("Area");
        val Width = jsonObject.getString("Width");
        val Length = jsonObject.getString("Length");
        val Price = jsonObject.getString("Price");
        val Contact = jsonObject.getString("Contact");
        val Tel = jsonObject.getString("Tel");
        val Description = jsonObject.getString("Description");
        val Content = jsonObject.getString("Content");
        val LegalInformation = jsonObject.getString("LegalInformation");
        // The thumbnail is the FileUrl of the first ICON entry, so an empty ICON array throws.
        val Thumbnail = jsonObject.getJSONArray("ICON").getJSONObject(0).getString("FileUrl");
        // IsVerify : 2 - Đã xác thực
        val IsVerified = jsonObject.getInt("IsVerify") == 2;
        val ViewTimes = jsonObject.getInt("ViewTimes");
        val UsrMemberId = jsonObject.getString("UsrMemberId");
        val Latitude = jsonObject.getString("Latitude");
        val Longitude = jsonObject.getString("Longitude");
        val IsFavorite = jsonObject.getBoolean("IsFavorite");
        // Completed : 2 - Đã hoàn thành
        val TradeNameCompleted =
            if (jsonObject.getInt("Completed") == 2) jsonObject.getString("CatRealEstatesExchangeNameSold") else "";
        val totalRating = jsonObject.getInt("EvaluationNumber")
        // EvaluationPoint is read as a double and narrowed to Float.
        val ratingPoint = jsonObject.getDouble("EvaluationPoint").toFloat()
        val photoJsonArray = jsonObject.getJSONArray("ObjUtilAttachmentImage")
        // Photo and video URLs keep the server's order. An empty array gives an empty list, but a
        // missing key throws.
        val photos = ArrayList<String>()
        for (i in 0 until photoJsonArray.length()) {
            val obj = photoJsonArray.getJSONObject(i)
            val photo = obj.getString("FileUrl")
            photos.add(photo)
        }
        val videoJsonArray = jsonObject.getJSONArray("ObjUtilAttachmentVideo")
        val videos = ArrayList<String>()
        for (i in 0 until videoJsonArray.length()) {
            val obj = videoJsonArray.getJSONObject(i)
            val video = obj.getString("FileUrl")
            videos.add(video)
        }
        // Arguments are positional, and Length comes before Width and Area here, so any change
        // must follow the Estate constructor's parameter order.
        return Estate(
            Id,
            CatRealEstatesTypeId,
            CatRealEstatesExchangeId,
            CatCountryId,
            CatCityId,
            CatDistrictId,
            CatDirectionId,
            CatUnitDetailId,
            Title,
            Address,
            Length,
            Width,
            Area,
            Price,
            Contact,
            Tel,
            Description,
            Content,
            LegalInformation,
            Thumbnail,
            IsVerified,
            ViewTimes,
            UsrMemberId,
            Latitude,
            Longitude,
            photos,
            videos,
            IsFavorite,
            TradeNameCompleted,
            totalRating,
            ratingPoint
        )
    }

    @Throws(IOException::class)
    fun convertUriToBytes(context: Context, uri: Uri): ByteArray? {
        // openInputStream can return null, and then the method returns null. A uri that cannot be
        // opened throws instead.
        val input = context.contentResolver.openInputStream(uri)
        input?.let {
            val bos = ByteArrayOutputStream()
            // The stream is read in 1024-byte chunks until read returns -1. A 3000-byte file takes
            // reads of 1024, 1024 and 952 bytes.
            val buf = ByteArray(1024)
            var n = input.read(buf)
            while (n != -1) {
                bos.write(buf, 0, n)
                n = input.read(buf)
            }
            input.close()
            return bos.toByteArray()
        }

        return null;
    }

    fun scaleBitmap(bitmap: Bitmap, width: Int): Bitmap {
        val originalWidth: Int = bitmap.width
        val originalHeight: Int = bitmap.height
        // The height follows the original aspect ratio. A 400x300 bitmap scaled to width 200 has a
        // ratio of 1.333, giving height 150.
        val aspectRatio = originalWidth.toFloat() / originalHeight
        val newHeight: Int = (width / aspectRatio).roundToInt()

        // Passing false for filter picks nearest-neighbour sampling, which is faster but blockier.
        return Bitmap.createScaledBitmap(bitmap, width, newHeight, false)
    }

    fun toCurrencyString(inputString: String): String {
        // A dot in the input selects formatDecimal. Any parse failure, such as "12a", returns the
        // input unchanged.
        return try {
            if (inputString.contains(".")) {
                formatDecimal(inputString)
            }
            else{
                formatInteger(inputString)
            }
        }
        catch (ex: Exception){
            ex.printStackTrace()
            inputString
        }
    }

    fun getDp(context: Context, value: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (value * scale + 0.5f).toInt()
    }

    fun getNameFromId(items: List<SpinnerItem>, id: String): String{
        // The scan returns the name of the first matching item, or the empty string when no item
        // matches.
        for(item in items){
            if(item.id == id){
                return item.name
            }
        }
        return ""
    }

    fun getIndexFromId(spinner: Spinner, id: String): Int {
        for(i in 0 until spinner.count){
            // The cast expects every adapter item to be a SpinnerItem. The -1 return signals that
            // no item matched.
            val item = spinner.getItemAtPosition(i) as SpinnerItem
            if(item.id == id){
                return i
            }
        }
        return -1
    }

    // Format function
    private fun formatInteger(str: String): String {
        val bigDecimal = BigDecimal(str)
        val symbols = DecimalFormatSymbols(Locale.US)
        // With US symbols, "#,###" groups thousands with commas and shows no fraction, so
        // "1234567" becomes "1,234,567".
        val decimalFormat = DecimalFormat("#,###", symbols)
        return decimalFormat.format(bigDecimal)
    }

    private fun formatDecimal(str: String): String {
        // A lone dot would make BigDecimal throw, so it is returned as is.
        if(str == "."){
            return "."
        }

        val bigDecimal = BigDecimal(str)
        val decimalPattern = getDecimalPattern(str)
        val symbols = DecimalFormatSymbols(Locale.US)
        // The zeros keep trailing digits: "5.10" gets the pattern "#,###.00" and stays "5.10", and
        // "1234.56" becomes "1,234.56".
        val decimalFormat = DecimalFormat("#,###.$decimalPattern", symbols)
        // RoundingMode.DOWN truncates the digits beyond the pattern, so "1.23456" formats as
        // "1.234".
        decimalFormat.roundingMode = RoundingMode.DOWN
        return decimalFormat.format(bigDecimal)
    }

    private fun getDecimalPattern(str: String): String {
        // This counts the digits after the first dot, and maxDecimal caps them at three.
        // "12.345678" has six, which gives "000".
        val decimalCount = str.length - str.indexOf(".") - 1
        val pattern = StringBuilder()
        val maxDecimal = 3
        for (i in 0 until minOf(decimalCount, maxDecimal)) {
            pattern.append("0")
        }
        return pattern.toString()
    }
}
