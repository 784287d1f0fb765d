/*
 * Builds the floating player overlay on top of FloatingPlayerBase with AndroidAnnotations: the
 * constructor injects preferences, drawables, colours, the window manager and both playback
 * queues, then create() inflates the layout, which makes onViewChanged bind child views and click
 * handlers before calling initializeViews. The remaining overrides wrap each base method so it
 * runs on the main thread, or on a background thread after a delay. The fields it assigns belong
 * to the base class, so base logic depends on this wiring having finished first.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.event.LockScreenEvent;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.Subscribe;

public final class FloatingPlayerView extends FloatingPlayerBase
    implements HasViews, OnViewChangedListener {
  /**
   * Guards against inflating twice, since onFinishInflate can be called both from create() and by
   * the framework.
   */
  private boolean inflated = false;

  private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

  public FloatingPlayerView(Context context) {
    super(context);
    initialize();
  }

  /**
   * The view is built in code rather than from XML, so the framework never calls onFinishInflate
   * here and create() has to call it to load the layout.
   */
  public static FloatingPlayerBase create(Context context) {
    FloatingPlayerView view = new FloatingPlayerView(context);
    view.onFinishInflate();
    return view;
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      // Inflating with this as the root attaches the layout's children to this view, which is what
      // internalFindViewById then searches.
      inflate(getContext(), R.layout.view_floating_player, this);
      // Triggers onViewChanged through the listener that initialize registered on this notifier.
      onViewChangedNotifier.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  // Injects beans and resources; view lookups happen later in onViewChanged.
  private void initialize() {
    // This view's notifier is swapped in as the current one so the registration below attaches to
    // it; the previous one is restored at the end, so the swap stays local to this constructor.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
    preferences = new com.dortemex.app.ytmusic.service.ServicePrefs(this.getContext());
    // Must stay between the two replaceNotifier calls, or onViewChanged would never run when the
    // layout is inflated.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    fastRewindIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_fast_rewind_black_24dp);
    fastForwardIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_fast_forward_black_24dp);
    skipPreviousIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_skip_previous_black_24dp);
    skipNextIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_skip_next_black_24dp);
    repeatIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_repeat_black_24dp);
    // Repeat and repeat-all load the same drawable.
    repeatAllIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_repeat_black_24dp);
    repeatOneIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_repeat_one_black_24dp);
    shuffleIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_shuffle_black_24dp);
    primaryColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
    whiteColor = ContextCompat.getColor(getContext(), R.color.white);
    windowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
    chartQueue = com.dortemex.app.ytmusic.service.AsyncListPlaybackQueue.getInstance(this.getContext());
    playlistQueue = com.dortemex.app.ytmusic.service.DatabasePlaybackQueueInstance.getInstance(this.getContext());
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    playModeButton = finder.internalFindViewById(R.id.playMode);
    closeButton = finder.internalFindViewById(R.id.close);
    lockButton = finder.internalFindViewById(R.id.lock);
    resizeButton = finder.internalFindViewById(R.id.resize);
    floatingLayer = finder.internalFindViewById(R.id.floatingLayer);
    youTubePlayerView = finder
        .internalFindViewById(R.id.youtubeView);
    maskView = finder.internalFindViewById(R.id.mask);
    // Each listener is attached only if the layout contains that id, so a layout without a given
    // button leaves its field null instead of failing.
    if (playModeButton != null) {
      playModeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FloatingPlayerView.this.onPlayModeClicked();
        }
      });
    }
    if (closeButton != null) {
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FloatingPlayerView.this.onCloseClicked();
        }
      });
    }
    if (lockButton != null) {
      lockButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FloatingPlayerView.this.onLockClicked();
        }
      });
    }
    if (resizeButton != null) {
      resizeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FloatingPlayerView.this.onResizeClicked();
        }
      });
    }
    if (maskView != null) {
      maskView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FloatingPlayerView.this.onMaskClicked();
        }
      });
    }
    // Runs last because base-class setup reads the view fields assigned above.
    initializeViews();
  }

  @Override
  void refreshPlayModeButton() {
    // Like the other zero-delay wrappers, hands the base method to the main thread, so callers on
    // any thread can touch views safely.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.refreshPlayModeButton();
      }
    }, 0);
  }

  @Override
  void showScreenControllers() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.showScreenControllers();
      }
    }, 0);
  }

  @Override
  void refreshLockButton() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.refreshLockButton();
      }
    }, 0);
  }

  // Delayed by 3 seconds; the task id lets a newer call replace a pending one.
  @Override
  void hideScreenControllers() {
    UiThreadExecutor.runTask("hideScreenControllers", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.hideScreenControllers();
      }
    }, 3000);
  }

  @Override
  void refreshPlayer() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.refreshPlayer();
      }
    }, 0);
  }

  @Override
  void refreshScreenSize() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.refreshScreenSize();
      }
    }, 0);
  }

  @Override
  @Subscribe
  public void onEvent(final LockScreenEvent event) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.onEvent(event);
      }
    }, 0);
  }

  @Override
  void closePlayer() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.closePlayer();
      }
    }, 0);
  }

  /**
   * index is captured by the Runnable and passed unchanged to the base method.
   */
  @Override
  void playAt(final int index) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FloatingPlayerView.super.playAt(index);
      }
    }, 0);
  }

  /**
   * Background task that runs the base nextOnError; its id and serial come from the constructor
   * arguments.
   */
  private class nextOnError_ extends BackgroundExecutor.Task {
    nextOnError_(String name, long delay, String tag) {
      super(name, delay, tag);
    }

    @Override
    public void execute() {
      try {
        FloatingPlayerView.super.nextOnError();
      } catch (Throwable e) {
        // Sends any failure to the default uncaught handler, so an error thrown on the executor
        // thread is reported rather than lost.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
      }
    }

  }

  @Override
  void nextOnError() {
    // Uses "nextOnError" as both id and serial, so tasks sharing that serial run one at a time,
    // each 3000 ms after it is requested.
    BackgroundExecutor.execute(new nextOnError_("nextOnError", 3000, "nextOnError"));
  }

  private class adjustWindow_ extends BackgroundExecutor.Task {
    adjustWindow_(String name, long delay, String tag) {
      super(name, delay, tag);
    }

    @Override
    public void execute() {
      try {
        FloatingPlayerView.super.adjustWindow();
      } catch (Throwable e) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
      }
    }

  }

  @Override
  void adjustWindow() {
    // Runs the base adjustWindow on a background thread 300 ms after the call; unlike nextOnError
    // it passes no id or serial.
    BackgroundExecutor.execute(new adjustWindow_("", 300, ""));
  }

}
