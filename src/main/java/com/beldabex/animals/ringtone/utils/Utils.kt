/*
 * Stateless helpers the screens call directly: a network check, styled and custom dialogs, asset
 * reading, ringtone filtering, copying a sound asset to external storage and looking up its
 * MediaStore ID. getFileFromAssets hands the byte transfer to copyFile and returns the copied
 * File, whose path suits getFileIdFromMediaStore. The custom dialogs dismiss themselves before
 * reporting a choice through IRestoreClickListener. Failures surface differently per method: null
 * from the asset and copy helpers, 0 from the MediaStore lookup, and an exception from the forced
 * non-null checks.
 */
package com.beldabex.animals.ringtone.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.airbnb.lottie.LottieAnimationView
import com.beldabex.animals.ringtone.R
import com.beldabex.animals.ringtone.interfaces.IRestoreClickListener
import com.beldabex.animals.ringtone.model.Ringtone
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object Utils {
    fun networkIsAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means no connection, so the result is false; otherwise it follows
        // isConnected.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    fun showAlertDialog(
        context: Context, strTitle: String?, strText: String, buttonOkText: String?,
        buttonCancelText: String?, cancelable: Boolean,
        okListener: DialogInterface.OnClickListener?,
        cancelListener: DialogInterface.OnClickListener?
    ) {
        // A null button text makes AlertDialog leave that button out, so callers can show only one
        // button.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(strTitle)
        builder.setMessage(strText)
        builder.setPositiveButton(buttonOkText, okListener)
        builder.setNegativeButton(buttonCancelText, cancelListener)
        builder.setCancelable(cancelable)
        // Create the AlertDialog
        val dialog = builder.create()

        // Buttons are only created once the dialog is shown, so recoloring has to wait for the
        // show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.resources.getColor(R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                context.resources.getColor(
                    R.color.colorAccent
                )
            )
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.resources.getColor(R.color.colorAccent))
        }

        dialog.show()
    }

    fun readJsonFromAssets(context: Context, fileName: String?): String? {
        var json: String? = null
        try {
            // A null fileName throws NullPointerException here, which the IOException catch does
            // not handle.
            val inputStream = context.assets.open(fileName!!)
            // The buffer is sized from available() and filled with a single read call.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

    fun getImageFromAssets(context: Context, fileName: String?): Drawable? {
        var drawable: Drawable? = null
        try {
            // A missing or unreadable asset is swallowed by the empty catch, so the caller gets
            // null.
            val inputStream = context.assets.open(fileName!!)
            drawable = Drawable.createFromStream(inputStream, null)
            inputStream.close()
        } catch (ex: IOException) {
        }
        return drawable
    }

    fun getRingtoneWithType(
        ringtoneList: java.util.ArrayList<Ringtone>,
        type: String
    ): java.util.ArrayList<Ringtone> {
        val ringtones = java.util.ArrayList<Ringtone>()
        // Builds a new list, preserving input order, of the entries whose type contains the given
        // value; an entry with a null type throws.
        for (i in ringtoneList.indices) {
            if (ringtoneList[i].type!!.contains(type)) {
                ringtones.add(ringtoneList[i])
            }
        }
        return ringtones
    }

    /**
     * Copies assets/sounds/fileName into an "Animals Ringtone" folder on external storage,
     * replacing any file of the same name. Returns null if the asset can't be read or the copy
     * fails.
     */
    fun getFileFromAssets(context: Context, fileName: String): File? {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var file: File? = null
        try {
            inputStream =
                context.assets.open("sounds/$fileName")
            val directory = Environment.getExternalStorageDirectory()
            val pathSounds =
                directory.absolutePath + "/Animals Ringtone/"
            val dir = File(pathSounds)
            // If the folder can't be created, the FileOutputStream below throws, the error is
            // logged and null is returned.
            if (!dir.exists()) {
                dir.mkdirs()
            }
            file = File(pathSounds, fileName)
            outputStream = FileOutputStream(file)
            copyFile(inputStream, outputStream)
        } catch (e: IOException) {
            Log.e("getFileFromAssets", "Failed to copy asset file: $fileName", e)
            // Clearing file here means the caller never receives a partly written file after a
            // failed copy.
            file = null
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.message
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.message
                }
            }
        }
        return file
    }

    @Throws(IOException::class)
    private fun copyFile(inputStream: InputStream, out: OutputStream) {
        // Copies in chunks of up to 1024 bytes until read returns -1. For example, a 2500-byte
        // asset is written as 1024, 1024 and then 452 bytes.
        val buffer = ByteArray(1024)
        var read: Int = inputStream.read(buffer)
        while (read != -1) {
            out.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
    }

    fun showSuccessDialog(context: Activity, message: String?, isSuccess: Boolean) {
        val builder = AlertDialog.Builder(context)
        val layoutInflater =
            context.layoutInflater
        val view = layoutInflater.inflate(R.layout.success_dialog, null)
        builder.setView(view)
        val lavAnimation = view.findViewById<LottieAnimationView>(R.id.lavAnimation)
        // The isSuccess flag only chooses which Lottie animation file plays.
        if (isSuccess) {
            lavAnimation.setAnimation("success_animation.json")
        } else {
            lavAnimation.setAnimation("error_animation.json")
        }
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        val btnClose = view.findViewById<Button>(R.id.btnClose)
        val dialog = builder.create()
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The message is parsed as HTML, so tags in it are rendered; a null message throws.
        tvMessage.text = HtmlCompat.fromHtml(message!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
        val screenWidth = context.resources.displayMetrics.widthPixels
        // The size is set after show() so the window layout applied on showing does not replace
        // it. On a 1080-pixel-wide screen the dialog is 1080 / 1.8 = 600 pixels wide.
        dialog.window!!.setLayout((screenWidth / 1.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun showRestoreDialog(
        context: Activity,
        iRestoreClickListener: IRestoreClickListener
    ) {
        val builder = AlertDialog.Builder(context)
        val layoutInflater =
            context.layoutInflater
        val view = layoutInflater.inflate(R.layout.restore_dialog, null)
        builder.setView(view)
        val btnRingtone = view.findViewById<TextView>(R.id.btnRingtone)
        val btnNotification = view.findViewById<TextView>(R.id.btnNotification)
        val btnAlarm = view.findViewById<TextView>(R.id.btnAlarm)
        val btnClose = view.findViewById<Button>(R.id.btnClose)
        val dialog = builder.create()
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        btnClose.setOnClickListener { dialog.dismiss() }

        // Each option dismisses the dialog before notifying the listener, so the listener runs
        // with the dialog already closing.
        btnRingtone.setOnClickListener {
            dialog.dismiss()
            iRestoreClickListener.onRestoreRingtone()
        }

        btnNotification.setOnClickListener {
            dialog.dismiss()
            iRestoreClickListener.onRestoreNotification()
        }

        btnAlarm.setOnClickListener {
            dialog.dismiss()
            iRestoreClickListener.onRestoreAlarm()
        }

        dialog.show()
        val screenWidth = context.resources.displayMetrics.widthPixels
        dialog.window!!.setLayout((screenWidth / 1.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun getRingtoneDefault(context: Context, type: Int): Uri {
        // type is a RingtoneManager TYPE_ constant; the call throws if the system has no default
        // URI for that type.
        return RingtoneManager.getActualDefaultRingtoneUri(context, type)!!
    }

    /**
     * Looks up an audio row by its absolute file path in the DATA column and returns its _ID, or 0
     * when there is no match or the query returns no cursor.
     */
    fun getFileIdFromMediaStore(context: Context, filePath: String): Long {
        var fileId = 0L
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.AudioColumns._ID),
            MediaStore.Audio.AudioColumns.DATA + "=?",
            arrayOf(filePath),
            MediaStore.Audio.Media.TITLE + " ASC"
        )
        if (cursor != null) {
            // If several rows match, the loop keeps overwriting fileId, so the last row in title
            // order wins.
            while (cursor.moveToNext()) {
                fileId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))
                    .toLong()
            }
            cursor.close()
        }
        return fileId
    }
}
