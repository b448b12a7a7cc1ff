/*
 * Abstract fragment base that caches the hosting MainActivity and its action bar when its view is
 * created, then gives subclasses default handling for player-bar, podcast, menu-drawer, progress
 * and back-press callbacks. Most callbacks only write a verbose log trace. The bar hide and
 * restore methods forward to the activity, guarded by whether the audio bar is active or a podcast
 * has started. getMainActivity returns null until onCreateView has run, so every method that
 * reaches the activity depends on that call order.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Base class for a Clip base fragment.
 */
public abstract class BaseFragment extends LibraryFragment implements IBaseFragment {

    public static final String BLANK_URL = "about:blank";

    /**
     * Both fields are assigned only in onCreateView and stay null before it runs.
     */
    private ActionBar mActionbar;
    private MainActivity mMainActivity;

    /**
     * Caches the host as MainActivity before delegating view creation to LibraryFragment; a host
     * of any other class fails the cast with ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The trace call is wrapped so that any logging failure is swallowed and never interrupts
        // the method; every method here repeats this pattern.
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Configure local variables
        setMainActivity((MainActivity) getActivity());
        // getActionBar can return null when the activity has no action bar, in which case
        // getActionbar also returns null.
        setActionbar(getActivity().getActionBar());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Disables all six MainActivity actions in order; if one call throws, for example with a null
     * activity before onCreateView, the remaining calls are skipped and the error is swallowed.
     */
    protected void configureActionBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        try {
            getMainActivity().setClipListActionEnabled(false);
            getMainActivity().setSearchActionEnabled(false);
            getMainActivity().setOpenExternalActionEnabled(false);
            getMainActivity().setUpActionEnabled(false);
            getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
            getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Each concrete subclass must supply its own navigation menu setup.
     */
    protected abstract void configureNavigationMenu();

    public void autoPlayPreviousFeedPIN(final String lastUniqueID) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    public void setPodcastShowSubscribed(final boolean isSubscribed, final boolean isSubscribeEvent) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    /**
     * Default does nothing beyond logging; every argument is ignored until a subclass overrides
     * it.
     */
    public void onPlayPodcast(final String uniqueID, final String contentType, final String sourceType, final String clipName, final String clipDescription,
            final String showName, final String showDescription, final String startTimeUTC, final String mp3Podcast,
            final String showURL) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    public void onPausePodcast() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    public void onResumePodcast() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    public void onStopPodcast() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMenuDrawerOpened() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMenuDrawerClosed() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void audioPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    @Override
    public boolean canShowAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public void hideAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The hide is posted with a 500 ms delay on a Handler bound to the calling thread's
        // Looper, so this must run on a thread that has one, such as the UI thread. The activity
        // is looked up again when the Runnable runs.
        if (getMainActivity().isAudioPlayBarActive()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMainActivity().hideAudioPlayerBarFragment();
                }
            }, 500);
        }
    }

    @Override
    public void restoreAudioPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (getMainActivity().isAudioPlayBarActive()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Orientation is read when the delayed Runnable runs, not when restore is
                    // requested, so a rotation to landscape during the 500 ms keeps the bar
                    // hidden.
                    if (getMainActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        getMainActivity().displayAudioPlayerBarFragment();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void podcastPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean canShowPodcastPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public void hidePodcastPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // Unlike the audio bar, the podcast bar is hidden at once, with no delay.
        if (getMainActivity().isPodcastStarted()) {
            getMainActivity().hidePodcastPlayerBarFragment();
        }
    }

    @Override
    public void restorePodcastPlayerBar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        if (getMainActivity().isPodcastStarted()) {
            getMainActivity().displayPodcastPlayerBarFragment();
        }
    }

    @Override
    public void setAudioProgress(String uniqueID, int progress, int secondaryProgress) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void setAudioProgress(String uniqueID, String timerCount, int totalDuration, int currentDuration, String minSec) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onBackPressed(final boolean overridePlayer) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Null until onCreateView has cached the host activity.
     */
    public MainActivity getMainActivity() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mMainActivity;
    }

    private void setMainActivity(MainActivity activity) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mMainActivity = activity;
    }

    public ActionBar getActionbar() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mActionbar;
    }

    private void setActionbar(ActionBar actionbar) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mActionbar = actionbar;
    }

    /**
     * Chooses feedback by network state: online shows a retry dialog, offline defers a
     * connection-error check.
     */
    public void onGeneralException(final Exception ex, final View.OnClickListener listener) {
        try {
            General.Log.v();
        } catch (Exception ex1) {
        }

        try {
            if (LocalModel.isNetworkAvailable()) {
                // The caller's listener is passed next to the try-again label, and null is passed
                // next to the cancel label.
                getMainActivity().onGeneralDialog(
                        false,
                        null,
                        getResources().getString(R.string.clip_services_error_title),
                        getResources().getString(R.string.general_clip_services_error_message),
                        null,
                        getResources().getString(R.string.action_try_again),
                        true,
                        true,
                        listener,
                        getResources().getString(R.string.action_cancel),
                        null);
            } else {
                // Waits 3000 ms, then checks again and shows the connection-error dialog only if
                // the network is still down. A drop that recovers within three seconds therefore
                // shows nothing.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            General.Log.v();
                        } catch (Exception ex) {
                        }

                        if (!LocalModel.isNetworkAvailable()) {
                            getMainActivity().onGeneralConnectionErrorDialog();
                        }
                    }
                }, 3000);
            }
        } catch (Exception ex1) {
        }
    }

}
