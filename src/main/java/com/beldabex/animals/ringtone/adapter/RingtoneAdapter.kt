/*
 * Lists ringtones, each row showing an animal image and a name, and plays the matching sound from
 * assets through one MediaPlayer shared by all rows. Each row also has a menu whose four buttons
 * pass the row position to IMenuClickListener. Two indices, with -1 meaning none, record which row
 * is playing and which row's menu is open. Each bind resets the row to its idle look and then
 * reapplies those two states, so notifyDataSetChanged redraws every row from them.
 * setMenuClickListener must be set before menu taps, and release ends playback for good.
 */
package com.beldabex.animals.ringtone.adapter

import android.media.MediaPlayer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldabex.animals.ringtone.R
import com.beldabex.animals.ringtone.interfaces.IMenuClickListener
import com.beldabex.animals.ringtone.model.Ringtone
import com.beldabex.animals.ringtone.utils.Utils

class RingtoneAdapter : RecyclerView.Adapter<RingtoneAdapter.RingToneViewHolder>() {
    private var ringtoneList = ArrayList<Ringtone>()
    /**
     * A single player serves every row, so starting one row stops whatever another row was
     * playing.
     */
    private var mediaPlayer = MediaPlayer()
    private var iMenuClickListener: IMenuClickListener? = null
    /**
     * positionClicked is the row last started; that row is highlighted only while the player
     * reports it is playing.
     */
    private var positionClicked = -1
    private var positionMenuClicked = -1

    /**
     * Copies the elements into the adapter's own list, so later additions or removals in the
     * caller's list do not show until setData is called again; both indices are cleared because
     * old positions may no longer match.
     */
    fun setData(ringtoneList: ArrayList<Ringtone>) {
        this.ringtoneList.clear()
        this.ringtoneList.addAll(ringtoneList)
        this.positionClicked = -1
        this.positionMenuClicked = -1
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RingToneViewHolder {
        return RingToneViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_ringtone, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return ringtoneList.size
    }

    override fun onBindViewHolder(holder: RingToneViewHolder, position: Int) {
        val ringtone = ringtoneList[position]

        // Loads the image at images/<name>.webp; when the result is null, the recycled ImageView
        // keeps the image it showed before.
        val drawable =
            Utils.getImageFromAssets(holder.itemView.context, "images/${ringtone.name}.webp")
        if (drawable != null) {
            holder.imgAnimal.setImageDrawable(drawable)
        }
        // Holders are reused, so the name, colour, play icon and hidden menu are reset here before
        // the row's own state is applied.
        holder.tvName.text = ringtone.name
        holder.tvName.setBackgroundColor(holder.itemView.context.resources.getColor(R.color.bg_name))
        holder.imgPlay.setImageResource(R.mipmap.ic_play)

        holder.lnMenu.visibility = View.GONE

        // For example, if row 3 is playing, only row 3 gets the pause icon and the blue name
        // background.
        if (positionClicked == position && mediaPlayer.isPlaying) {
            holder.imgPlay.setImageResource(R.mipmap.ic_pause)
            holder.tvName.setBackgroundColor(holder.itemView.context.resources.getColor(R.color.blue))
        }

        if (positionMenuClicked == position) {
            holder.lnMenu.visibility = View.VISIBLE
        }

        holder.imgPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The full redraw returns the previously playing row to its idle look; this row
                // shows pause at once.
                notifyDataSetChanged()
                holder.imgPlay.setImageResource(R.mipmap.ic_pause)
                try {
                    // Tapping the playing row stops it, and reset puts the player back in its idle
                    // state so that setDataSource can be called again. Tapping a row that has
                    // finished or stopped loads its sound again and starts it.
                    if (positionClicked == position) {
                        if (mediaPlayer.isPlaying) {
                            holder.imgPlay.setImageResource(R.mipmap.ic_play)
                            holder.tvName.setBackgroundColor(holder.itemView.context.resources.getColor(R.color.bg_name))
                            mediaPlayer.stop()
                            mediaPlayer.reset()
                        } else {
                            // The offset and length select this asset's bytes inside the package
                            // file, and the descriptor is closed once the source is set.
                            val descriptor = holder.itemView.context.assets.openFd("sounds/${ringtone.name}.ogg")
                            mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                            descriptor.close()
                            mediaPlayer.prepare()
                            mediaPlayer.start()
                        }
                    } else {
                        // A different row stops any current sound first, then loads and starts its
                        // own.
                        if (mediaPlayer.isPlaying) {
                            mediaPlayer.stop()
                            mediaPlayer.reset()
                        }
                        val descriptor = holder.itemView.context.assets.openFd("sounds/${ringtone.name}.ogg")
                        mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                        descriptor.close()
                        mediaPlayer.prepare()
                        mediaPlayer.start()
                    }
                    // This is reached only when no exception was thrown; on failure the previous
                    // index stays and the error is only logged.
                    positionClicked = position
                } catch (e: Exception) {
                    Log.e("MediaPlayer", e.message.toString())
                }
            }
        })

        // Only one menu is open at a time: if another row's menu was open, the redraw hides it,
        // and then the index moves to this row.
        holder.imgMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                holder.lnMenu.visibility = View.VISIBLE
                if (positionMenuClicked != -1) {
                    notifyDataSetChanged()
                }
                positionMenuClicked = position
            }
        })

        // Hides this row's menu directly and clears the index, without redrawing the other rows.
        holder.imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                holder.lnMenu.visibility = View.GONE
                positionMenuClicked = -1
            }
        })

        holder.btnRingtone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // setMenuClickListener must have been called first, or these taps throw.
                iMenuClickListener!!.onRingtoneClick(position)
            }
        })

        holder.btnContact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                iMenuClickListener!!.onContactClick(position)
            }
        })

        holder.btnSMS.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                iMenuClickListener!!.onSMSClick(position)
            }
        })

        holder.btnAlarm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                iMenuClickListener!!.onAlarmClick(position)
            }
        })

        // The player has one completion listener, and each bind replaces it, so the listener from
        // the latest bind is the one that runs. When a sound ends, it resets the player, clears
        // positionClicked and redraws every row idle.
        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer?) {
                holder.imgPlay.setImageResource(R.mipmap.ic_play)
                holder.tvName.setBackgroundColor(holder.itemView.context.resources.getColor(R.color.bg_name))
                mediaPlayer.stop()
                mediaPlayer.reset()
                notifyDataSetChanged()
                positionClicked = -1
            }
        })
    }

    fun setMenuClickListener(iMenuClickListener: IMenuClickListener) {
        this.iMenuClickListener = iMenuClickListener
    }

    /**
     * Releases the shared player when the list screen is destroyed; the adapter plays no more after.
     */
    fun release() {
        mediaPlayer.release()
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding reuses them
     * instead of searching again.
     */
    class RingToneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val lnMenu: LinearLayout = view.findViewById(R.id.ln_menu)
        val imgAnimal: ImageView = view.findViewById(R.id.img_animal)
        val imgPlay: ImageView = view.findViewById(R.id.img_play)
        val imgMenu: ImageView = view.findViewById(R.id.img_menu)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val imgClose: ImageView = view.findViewById(R.id.img_close)
        val btnRingtone: Button = view.findViewById(R.id.btn_ringtone)
        val btnContact: Button = view.findViewById(R.id.btn_contact)
        val btnSMS: Button = view.findViewById(R.id.btn_sms)
        val btnAlarm: Button = view.findViewById(R.id.btn_alarm)
    }
}
