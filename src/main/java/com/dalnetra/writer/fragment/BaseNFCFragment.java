/*
 * Runs the screen that writes one prepared NDEF message to each tag the user taps. A subclass sets
 * mNdefMessage and mWriteProtect, and onTag writes to the tag on a background task while a writing
 * animation plays. On success the device buzzes and the tap prompt returns with the finish button
 * shown. mWriteCount then rises and the subclass hook onTagWritten runs. On failure an error
 * dialog appears and the prompt returns with the finish button hidden. restoreUI sets the status
 * text, the finish button and the tap animation, and it first runs once the view exists.
 */
package com.dalnetra.writer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalnetra.util.ErrorUtils;
import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.R;
import com.dalnetra.writer.ui.BetterAsyncTask;

import java.io.IOException;

public abstract class BaseNFCFragment extends SherlockFragment {
    /**
     * Message written to every tag. While it is null, onTag does nothing, so a subclass has to set
     * it before tags arrive.
     */
    protected NdefMessage mNdefMessage;
    /**
     * Passed unchanged to NdefTagWriter.writeToTag on every write.
     */
    protected boolean mWriteProtect;
    /**
     * Counts successful writes made by this fragment instance. It starts at 0 and is incremented
     * only in onResult, before onTagWritten, so the hook already sees the new count.
     */
    protected int mWriteCount;

    public BaseNFCFragment() {
        mWriteCount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_write_tag, null);
        v.findViewById(R.id.finish_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the activity with RESULT_OK no matter how many tags were written, including
                // none.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs here rather than in onCreateView because restoreUI finds its views through
        // getView(), which returns the layout only after onCreateView has returned it.
        restoreUI(false);
    }

    /**
     * Each call starts its own write task for the given tag. If no message has been set, the tag
     * is ignored and nothing is shown.
     */
    public void onTag(final Tag tag) {
        if (mNdefMessage != null) {
            new BetterAsyncTask<Boolean>(getActivity(), false, false) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Show writing animation
                    ImageView img = ((ImageView) getView().findViewById(R.id.anim));
                    img.setImageResource(R.drawable.writing_anim);
                    // The cast holds only while writing_anim is a frame-by-frame animation
                    // drawable.
                    AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
                    frameAnimation.start();
                    ((TextView) getView().findViewById(R.id.status_text)).setText(getString(R.string.writing_tag));
                    // The finish button stays hidden during the write. Only a successful write,
                    // through restoreUI(true), makes it visible again.
                    getView().findViewById(R.id.finish_button).setVisibility(View.INVISIBLE);
                }

                @Override
                protected Boolean doInBackground() throws Exception {
                    // Any exception thrown here goes to onError instead of onResult. onResult
                    // never reads the returned value.
                    NdefTagWriter.writeToTag(tag, mNdefMessage, mWriteProtect);
                    return true;
                }

                @Override
                protected void onResult(Boolean success) {
                    buzz();
                    // Switches the status text to the "tap another tag" prompt and reveals the
                    // finish button.
                    restoreUI(true);
                    mWriteCount++;
                    onTagWritten();
                }

                @Override
                protected void onError(Exception ex) {
                    String message = ErrorUtils.getMessage(ex);
                    // An IOException with no message of its own is shown with the generic
                    // error_writing text instead of the ErrorUtils message.
                    if ((ex instanceof IOException) && TextUtils.isEmpty(ex.getMessage())) {
                        message = getString(R.string.error_writing);
                    }
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                    // Passing false hides the finish button again, even if an earlier tag in this
                    // session was written successfully.
                    restoreUI(false);
                }
            }.execute();
        }
    }

    /**
     * Called after every successful write, once mWriteCount has been incremented.
     */
    protected abstract void onTagWritten();

    // Vibrates and plays the tag notification sound, depending on the ringer mode
    private void buzz() {
        int ringerMode = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        // Vibrates for 300 ms in normal and vibrate modes. In silent mode there is neither
        // vibration nor sound.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL|| ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
        }

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // A new player is created for each write. The completion listener releases it once the
            // sound has finished playing.
            MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.discovered_tag_notification);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();

        }
    }

    private void restoreUI(boolean wroteTag) {
        if (wroteTag) {
            ((TextView) getView().findViewById(R.id.status_text)).setText(Html.fromHtml(getString(R.string.tap_another_tag)));
        } else {
            ((TextView) getView().findViewById(R.id.status_text)).setText(getString(R.string.tap_tag));
        }
        getView().findViewById(R.id.finish_button).setVisibility(wroteTag ? View.VISIBLE : View.INVISIBLE);

        final ImageView img = ((ImageView) getView().findViewById(R.id.anim));
        img.setImageResource(R.drawable.tap_card_anim);
        // Starting the animation is posted to the view's queue instead of running inline. On the
        // first call, from onViewCreated, the view is not yet attached, and the post lets start()
        // run after attachment.
        img.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
                frameAnimation.start();
            }
        });
    }
}
