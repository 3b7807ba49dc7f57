/*
 * An Android screen that shows a list of audio tracks, controls playback through a bound
 * AudioService, and offers per-track context actions for track info, setting a system sound,
 * sharing, and downloading or caching. The playlist is either built directly from resource arrays
 * or loaded and expanded by the Audio174611_PlaylistManager service, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Player state changes come back to
 * AudioServiceReceiver. onStart binds the player and registers the receivers, and onStop unbinds
 * and unregisters them, so broadcast-driven UI updates only happen between those two calls.
 * Shuffle and repeat modes are stored in a shared preferences file and read back from there. The
 * settings and storage permission steps share permissionRequestCode and pendingItemIndex, and -1
 * in both means no request is pending.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the listener for the transport buttons and for PlaylistAdapter's row clicks and context
 * menus; refreshList passes this activity to the adapter in all three listener roles.
 */
public class Audio174611 extends AndromoActivity
     implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio174611_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  protected boolean isToolbarEnabled() { return true; }
  protected boolean isDetailActivity() { return false; }
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * Asks the static ParentChecker, which all instances share, whether a parent screen can be
   * reached under the "material" key.
   */
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  private static boolean initialized = true;

  private static AndromoActivity.ParentChecker parentChecker
      = new AndromoActivity.ParentChecker();

  /**
   * A bgColor of -1 means no swatch colour arrived, so the toolbar colour and the controls bar
   * keep their current colours. The text colour is always passed to applyTheme, where -1 falls
   * back to the toolbar theme's primary colour.
   */
  protected void onToolbarSwatchReady(int bgColor, int textColor)
  {
    if (bgColor != -1)
    {
      toolbarColor = bgColor;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }

    applyTheme(textColor);
  }

  /**
   * Entry point for setting a system sound after WRITE_SETTINGS is confirmed. Request codes 1, 2
   * and 3 stand for ringtone, notification and alarm. The code and the row index are stored first
   * so that a permission answer arriving later in onRequestPermissionsResult can finish the job.
   * The method has three outcomes: apply now if storage write is already granted, show a rationale
   * dialog, or ask the system directly.
   */
  private void applySoundWithPermission(int requestCode, int index)
  {
    permissionRequestCode = requestCode;
    pendingItemIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      // Request codes and sound types differ. Codes 1 and 2 map to types 1 and 2, but code 3 maps
      // to type 4, which is the alarm value that setAsSound and getSoundTypeName expect.
      switch (requestCode)
      {
        case 1:
          setAsSound(index, 1);
          break;
        case 2:
          setAsSound(index, 2);
          break;
        case 3:
          setAsSound(index, 4);
          break;
      }

      // Clearing the pending state after an immediate apply means a later onActivityResult or
      // permission callback finds nothing to resume.
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      // This rationale path runs when the user has denied the permission before. Only the positive
      // button actually requests it, passing the stored request code. The negative button, any
      // other button, or cancelling the dialog clears the pending state.
      String message = getString(R.string.file_save_permission_request);
      showChoiceDialog(message,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio174611.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
              permissionRequestCode = -1;
              pendingItemIndex = -1;
            }
          });
    }
    else
    {
      // The permission answer comes back in onRequestPermissionsResult under this same request
      // code, so the codes must stay 1 to 3 to map back to a sound type there.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
    }
  }

  /**
   * Resumes a storage-permission request using the index that applySoundWithPermission stored. An
   * empty grantResults array, which happens when the request is interrupted, counts as a denial.
   * The pending state is cleared after every code, including the unrelated codes that are passed
   * to super.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingItemIndex, 1);
        break;
      }

      case 2:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingItemIndex, 2);
        break;
      }

      case 3:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingItemIndex, 4);
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    permissionRequestCode = -1;
    pendingItemIndex = -1;

  }

  /**
   * Checks several conditions in order, and each failure shows its own toast: external storage
   * must be mounted, a playlist must exist, the index must be valid, the item must not be a live
   * stream, and a ringtone (type 1) needs phone service. When every check passes, the item, the
   * playlist folder and the sound type go to SetRingtoneService. getSoundTypeName throws for types
   * other than 1, 2 and 4, so callers must pass one of those.
   */
  private void setAsSound(int index, int soundType)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
    else if (playlist != null)
    {
      // Checking isValidIndex first means an index of -1 left over from a reset pending state
      // gives a null item and the error toast, not a lookup.
      AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG).show();
        }
        // ringtones can't be set on devices without phone service
        else if (!hasPhoneService() && soundType == 1)
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
      }
      else
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  public void onClick(View view)
  {
    if (view == null)
      return;

    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      // Play hands the whole playlist to the service and starts from the playlist's current index,
      // or from 0 when there is no playlist. A missing service makes the button do nothing.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX",
            (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      // When the service is playing this playlist, prev and next are forwarded to the service.
      // Otherwise only the local cursor moves, and the list is redrawn so the highlighted row
      // follows it, without starting playback.
      if (isPlayingPlaylist())
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other than
      // SEQUENTIAL counts as on and is switched off.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Each tap moves repeat one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
      // OFF, with a toast naming the new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // A negative index, such as RecyclerView.NO_POSITION (-1) for a row being removed, is ignored.
    if (index < 0)
      return;

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The menu item id carries the track index and the group id carries the action;
   * onCreateContextMenu builds each item as menu.add(group, index, ...). An id of -1, or an
   * unknown group, goes to super. Every handled group returns true, even when nothing could be
   * done.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    switch (groupId)
    {
      // Showing DIALOG_GETTING_TRACK_INFO starts the fetch, because onPrepareDialog reads
      // pendingItem and chooses a metadata task from the item's type.
      case 6: // Get track info
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (!audioItem.type.isLiveStream())
            {
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            else
            {
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
        break;

      // Setting a sound takes two steps. WRITE_SETTINGS comes first; if it is missing,
      // requestWriteSettings sends the user to system settings and onActivityResult resumes at
      // applySoundWithPermission for storage access.
      case 1: // Set as ringtone
        if (canSetRingtone)
        {
          if (canWriteSettings())
            applySoundWithPermission(1, index);
          else
            requestWriteSettings(1, index);
        }
        break;

      case 2: // Set as notification sound
        if (canSetNotificationSound)
        {
          if (canWriteSettings())
            applySoundWithPermission(2, index);
          else
            requestWriteSettings(2, index);
        }
        break;

      case 3: // Set as alarm sound
        if (canSetAlarmSound)
        {
          if (canWriteSettings())
            applySoundWithPermission(3, index);
          else
            requestWriteSettings(3, index);
        }
        break;

      // The share text comes from formatTrackTitle. If that text is empty, it falls back to a
      // "listening to" line with the app name. Nothing is sent when the playlist or item is
      // missing.
      case 4: // Share
        if (canShareTrack)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
              String nowPlaying = formatTrackTitle(selectedItem);
              if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;

      // Builds a PLAY intent for AudioService with the track index, playlist id, manager prefix
      // and title. It wraps that intent in a PendingIntent that the cache service fires after the
      // download finishes, so playback starts once the file is local. Live streams and items that
      // cannot be downloaded are skipped.
      case 11: // Download and play
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null && audioItem.isDownloadable()
              && !audioItem.type.isLiveStream())
          {
            // Two separate IdGenerator values are used as PendingIntent request codes so that the
            // autoplay intent and the playlist-load intent do not match each other and replace
            // each other's extras.
            int requestCode = IdGenerator.next();
            Playlist playlist1 = playlist;
            String title = audioItem.title;

            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY",
                null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            if (playlist1 != null)
              intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", playlist1.id);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                Audio174611_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
              intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);

            // The load intent goes along with the play intent so the audio service can have the
            // playlist file reloaded when it starts from the download callback.
            Intent loadIntent = Audio174611_PlaylistManager.createLoadIntent(this,
                "Audio174611_playlist.json");
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent pendingResult = PendingIntent.getService(this, requestCode,
                intent, 0);
            if (pendingResult != null)
            {
              // A bound cache service takes the request directly. Otherwise the same request goes
              // out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
              if (cacheService != null)
              {
                cacheService.enqueueDownload(audioItem.uri, false, true, pendingResult);
              }
              else
              {
                Intent intent1 = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent1.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                intent1.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                intent1.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingResult);

                startService(intent1);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Same checks as download-and-play, but with no autoplay intent: a bound service gets
      // download(uri), and otherwise a DOWNLOAD intent is sent with AUTOPLAY false.
      case 12: // Download in background
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null && audioItem.isDownloadable()
              && !audioItem.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }
        break;

      case 13: // Cancel pending download
        // Cancelling needs a bound cache service; unlike download and delete, there is no intent
        // fallback, so nothing happens while the service is unbound.
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14: // Play
      case 15:
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop only act when the service holds this playlist and the chosen row is its
      // current track. For any other row the choice does nothing.
      case 16: // Pause
        if (audioService != null && playlist != null)
        {
          if (playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17: // Stop
        if (audioService != null && playlist != null)
        {
          if (playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // For the current track of the active playlist, this seeks the player to 0 and clears the
      // stored progress. For any other row, only the cache progress is cleared. The list is
      // redrawn only if one of these actions ran.
      case 18: // Reset position
        if (audioService != null && playlist != null)
        {
          boolean needRefresh = false;
          if (playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.updateProgress(playlist.getUri(index), 0);
            needRefresh = true;
          } else if (cacheService != null)
          {
            cacheService.updateProgress(playlist.getUri(index), 0);
            needRefresh = true;
          }

          if (needRefresh)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }

        }
        break;

      // Removes the cached file for the row, either through the bound cache service or with a
      // DELETE intent to AudioCacheService.
      case 19: // Delete cache
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);

          if (audioItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCache(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * On API 23 and later, WRITE_SETTINGS can only be granted on the system settings screen. After
   * the user agrees, that screen opens for this package under request code 50, and the pending
   * code and index are stored for onActivityResult.
   */
  private void requestWriteSettings(int requestCode, int index)
  {
    permissionRequestCode = requestCode;
    pendingItemIndex = index;

    String message = getString(R.string.write_settings_permission_request);
    showChoiceDialog(message,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                startActivityForResult(intent, 50);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * For request code 50, the method checks canWriteSettings again instead of trusting resultCode.
   * If the permission is now granted and a request is still pending, the flow moves on to the
   * storage-permission step; otherwise the pending state is cleared. super always receives the
   * result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        if (canWriteSettings())
        {
          if (permissionRequestCode != -1 && pendingItemIndex != -1)
            applySoundWithPermission(permissionRequestCode, pendingItemIndex);
        }
        else
        {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Group ids here must match the cases in onContextItemSelected, and every item's id is the row
   * index. The ringtone entry also needs phone service, and each sound or share entry needs its
   * capability flag. An invalid index produces no menu entries at all.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && hasPhoneService())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (canSetNotificationSound)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (canSetAlarmSound)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (canShareTrack)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Restores saved state, then gets the playlist: from the manager service if it can be expanded,
   * or built directly from resource arrays if not. Finally it sets up volume, ads, rotation and
   * theme colours.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio174611_activity_title);

    // The controls ViewStub is inflated into the music_controls layout. setInflatedId(-1), which
    // is View.NO_ID, leaves the inflated layout with its own id. If inflation returns null, the
    // stub is hidden.
    ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsViewStub != null)
    {
      controlsViewStub.setLayoutResource(R.layout.music_controls);
      controlsViewStub.setInflatedId(-1);
      View controlsView = controlsViewStub.inflate();
      if (controlsView == null)
        controlsViewStub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
    // visibility often; the other buttons only need a click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null)
      btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null)
      btn.setOnClickListener(this);

    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null)
      btn.setOnClickListener(this);

    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null)
      btn.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means the app-name resource has not been looked up; it is used later for share text.
    if (appNameResId == -1)
      appNameResId = AppUtils.getAppNameResId(this);

    boolean wasAlreadyShowingInfo = false;

    // These keys must match those written in onSaveInstanceState. A restored pendingItem counts as
    // a track-info fetch in progress, so the playlist reload below uses a max age of 0.
    if (savedInstanceState != null)
    {
      wasAlreadyShowingInfo = showingTrackInfo
          = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        wasAlreadyShowingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitleText(statusText);

      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // AutoPlayTrack is -1 when the intent does not ask for a track. A launch from the notification
    // does not autoplay track 0.
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Autoplay of track 0 is allowed only on a fresh launch that did not come from the
    // notification; refreshList or onServiceConnected uses this flag once and then clears it.
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);

    // When the manager is idle, an expandable playlist is loaded from its saved JSON with a max
    // age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or with 0 while a track-info dialog is involved.
    // A playlist that cannot be expanded is built right away from the four resource arrays and
    // shown.
    if (Audio174611_PlaylistManager.isLoadingOrExpanding(this) == false)
    {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio174611_track_types, R.array.Audio174611_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        loadPlaylist(wasAlreadyShowingInfo || showingTrackInfo
            ? 0 : 24 * 60 * 60 * 1000);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio174611/playlist_520699_57219_174611";
        expander = expander.withResources(this,
            R.array.Audio174611_track_files,
            R.array.Audio174611_track_titles,
            R.array.Audio174611_track_descriptions,
            R.array.Audio174611_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        playlist = expander.build();

        refreshList();
      }
    }
    else
    {
      // When the manager is already loading or expanding, no new request is sent, because its
      // result reaches PlaylistManagerReceiver anyway. Expandability is only worked out again on a
      // fresh start, and the refresh spinner is shown while an expansion runs.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio174611_track_types, R.array.Audio174611_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio174611_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // The hardware volume keys on this screen adjust the music stream instead of the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    com.E.L.I.lab.dev3939.andapps052.AdHelper.loadAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 makes applyTheme take the colours from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch colour.
    applyTheme(-1);
  }

  /**
   * The dialog scroll position is read from the live view only while the info dialog is showing.
   * Otherwise no scroll value is written, and onCreate restores 0. Each key here must match the
   * one that onCreate reads.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Each time the screen leaves the foreground, it records the list scroll row and the player
   * state so that refreshList can restore them.
   */
  protected void onPause()
  {
    super.onPause();
    savePosition();

    retainingInstance = false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Only expandable playlists are reconsidered when the screen returns. If the manager reports
   * EXPANDED, the expansion is run again; if it reports SAVED, the file is reloaded with a max age
   * of 86400000 ms, which is 24 hours.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio174611_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * Builds "title (album, artist, year)" and leaves out any empty parts. For example, title
   * "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)", and with only artist
   * "Band" it gives "Intro (Band)". A stream has its uri added after a space. With no title the
   * uri is used alone, and the result is always wrapped in the listening_to string.
   */
  private String formatTrackTitle(AudioItem audioItem)
  {
    String statusText = "";

    if (audioItem != null)
    {
      String title = audioItem.title;

      if (title != null && title.length() > 0)
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";
          if (hasAlbum)
          {
            title += album;
            if (hasArtist)
              title += ", " + artist;
            if (hasYear)
              title += ", " + year;
          }
          else if (hasArtist)
          {
            title += artist;
            if (hasYear)
              title += ", " + year;
          }
          else
          {
            if (hasYear)
              title += year;
          }
          title += ")";
        }
        statusText = title;

        if (audioItem.isStream())
        {
          if (statusText.length() > 0)
            statusText += " ";
          statusText += audioItem.uri;
        }
      }
      else
      {
        String url = audioItem.uri;
        if (url != null && url.length() > 0)
          statusText = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, statusText);
  }

  /**
   * The title is also stored in statusText, which is saved with the instance state and compared
   * against the no_track string in refreshPlayerUi and the receivers.
   */
  private void setTrackTitleText(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * The view is looked up lazily and cached. onStop does not clear it, unlike trackTitleView.
   */
  private void setCurrentTimeText(String currentTime)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  private void setTotalTimeText(String totalTime)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  /**
   * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the player state
   * and current track, in this activity's private preferences. commit writes synchronously, so the
   * values exist before the screen goes away.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Returns true for a non-null uri that is not the stream whose metadata last came back empty, so
   * a stream that failed once is not fetched again.
   */
  private boolean differsFromLastHtml(String html)
  {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Before API 23, settings can always be written; from 23 on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= 23)
    {
      if (!Settings.System.canWrite(this))
        canWriteSettings = false;
    }

    return canWriteSettings;
  }

  /**
   * A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE, as on
   * Wi-Fi-only devices, returns false.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager
        = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Accepts the sound-type values 1, 2 and 4, not request code 3. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int stringRes = -1;

    switch (type)
    {
      case 1:
        stringRes = R.string.ringtone;
        break;
      case 2:
        stringRes = R.string.notification_sound;
        break;
      case 4:
        stringRes = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(stringRes);
  }

  /**
   * If the options menu does not exist yet, progressRunning records the request so that
   * onCreateOptionsMenu can start the spinner once refreshItem is available.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressRunning = false;
    }
    else
      progressRunning = true;
  }

  void stopRefreshAnimation()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressRunning = false;
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, updates the icon, saves
   * the mode as PLAYLIST_MODE, and shows a toast only for a non-empty message; the menu passes
   * null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
          playlist.shuffle();
    }

    Playlist p = null;
    if (audioService != null)
      p = audioService.getPlaylist();
    if (p != null)
    {
      p.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Because && binds tighter than ||, this reads as (local playlist exists and the orders
        // differ) or no local playlist. A service playlist that already has the same order as the
        // newly shuffled local one keeps that order.
        if (playlist != null && !p.hasSameOrder(playlist) || playlist == null)
          p.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Applies the mode to the service and the local playlist, then saves it as REPEAT_MODE so that
   * getRepeatMode returns it on later calls.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIcon(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * When on, the current drawable is tinted with activeColor. When off, the plain shuffle icon is
   * put back and tinted with inactiveColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      if ((mode == Playlist.ShuffleMode.SHUFFLE))
      {
        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      else
      {
        shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * ONE_TRACK has its own icon. ALL_TRACKS and OFF share the plain repeat icon and differ only by
   * tint: the last setColorFilter leaves activeColor for ALL_TRACKS, and OFF gets inactiveColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (mode)
      {
        case OFF:
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The adapter is created on the first call and only given the new playlist afterwards. The list
   * scrolls back to the row saved by savePosition. Autoplay is checked only when the service is
   * bound; otherwise onServiceConnected runs the same check.
   */
  void refreshList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio174611));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null)
    {
      // An explicit track from the intent is played once, then cleared. Playback starts only when
      // the service is stopped, or paused on a different playlist, so a track playing or paused on
      // this playlist is not restarted.
      if (autoPlayTrack >= 0)
      {
        boolean isSameAudioService = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSameAudioService))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoPlayOnStart)
      {
        boolean isSameAudioService = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSameAudioService))
          playTrack(0);
      }

      // autoPlayOnStart is cleared whatever the outcome, so track 0 starts at most once per
      // launch.
      autoPlayOnStart = false;
    }
  }

  /**
   * Moves the playlist cursor, reads the item through the adapter, and sends the play action for
   * that index. Clearing trackTitleView makes refreshPlayerUi take the title from the service
   * again. If the service is not bound yet, the same intent is used to bind, and the UI refreshes
   * on connection.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
        refreshPlayerUi();
    }
  }

  private void updatePlayPauseButtons(boolean visible)
  {
    // Pause is shown and play hidden only when visible is true and the service holds this
    // playlist; any other combination shows play.
    boolean showingPlaylist = (visible && isPlayingPlaylist());

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (showingPlaylist)
        playButton.setVisibility(ImageButton.GONE);
      else
        playButton.setVisibility(ImageButton.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showingPlaylist)
        pauseButton.setVisibility(ImageButton.VISIBLE);
      else
        pauseButton.setVisibility(ImageButton.GONE);
    }
  }

  /**
   * The seek bar is enabled only while the service holds this playlist. Its maximum is the track
   * duration, in the same units as getCurrentPosition. A position or duration of -1 shows "0:00".
   * While playing, progressUpdater is scheduled 1000 ms ahead and keeps rescheduling itself.
   * Otherwise the controls reset to the no-track state.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when no title view is cached,
          // or when the status is empty or still says no_track, so error or custom text shown
          // there is not overwritten.
          if (trackTitleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track)))
            setTrackTitleText(audioService.getNowPlayingText());
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // The fromUser check ignores the setProgress calls made by this class, so only drags
            // by the user move playback.
            if (fromUser && audioService != null)
            {
              // Only update the player if progress is from the UI and it's the
              // currently-playing playlist
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * True when the service's playlist matches this screen's playlist, whether or not audio is
   * actually playing.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null
        && playlist != null
        && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * A single Toast is reused and its text replaced, so quickly repeated mode changes update one
   * toast instead of queuing several.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Asks the manager to read the playlist JSON if it is no older than maxAgeMillis. The outcome
   * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.action.LOAD",
        null, this, Audio174611_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174611_playlist.json");
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  /**
   * Publishes a playlist with no resource data to the manager and sends the four resource-array
   * ids in the intent for the manager to expand, with SAVE_AFTER_EXPANDING set. The spinner runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio174611_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio174611/playlist_520699_57219_174611";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = this.getClass().getName();

    Playlist playlist = expander.build();
    Audio174611_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio174611_track_files);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio174611_track_titles);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio174611_track_descriptions);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio174611_track_types);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174611_playlist.json");
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void showChoiceDialog(String message,
                                DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener)
  {
    // The same click listener handles both buttons and tells them apart by its which argument.
    // Dismissing the dialog without a button goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Creates the two managed dialogs: an indeterminate progress dialog shown while metadata is
   * fetched, and the track-info dialog, whose view is kept in trackInfoView so onPrepareDialog can
   * fill it.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface)
              {
                // Cancelling the progress dialog stops the running metadata task and removes the
                // dialog, so its result never opens the info dialog.
                if (pendingTask != null)
                {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        dialog = progressDialog;
        break;
      }
      case DIALOG_TRACK_INFO:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which)
              {
                // Both the OK button and cancelling set showingTrackInfo to false, so the dialog
                // is not reopened with stale content when the screen is recreated.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Runs before each showDialog. For the info dialog it fills in the title and shows each optional
   * section (artist, album, year, stream status, description) only when its text is non-empty. For
   * the progress dialog it starts the fetch.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null)
          {
            // An empty or missing title shows the track_has_no_title string instead of a blank
            // line.
            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
              artistTextView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumTextView != null)
              albumTextView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearTextView != null)
              yearTextView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null)
            {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastTextView != null)
              shoutcastTextView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionTextView != null)
            {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so that it runs after the dialog lays out its content;
                // scrolling before layout would have no height to scroll through.
                scrollView.post(new Runnable() {
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionTextView != null)
              descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingItem;
        if (item != null)
        {
          // Live streams use MetadataFetchTask, unless this uri already failed, in which case the
          // empty-info dialog opens at once. Other items use AssetInfoTask for bundled assets and
          // UrlMetadataTask otherwise, and Audio174611TrackInfoListener receives their results.
          if (item.type.isLiveStream())
          {
            if (differsFromLastHtml(item.uri))
            {
              pendingItem = item;

              MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                public void onError(String badUrl, int code)
                {
                }

                public void onTrackInfo(TrackInfo2 info)
                {
                  // An empty result records this uri as the last failure, so a later request for
                  // the same stream skips the network fetch.
                  if (info == null || info == TrackInfo2.empty())
                    lastBadHtml = item.uri;
                  prepareAndStartTrackInfoIntent(item, info);
                }
              };

              MetadataFetchTask task = new MetadataFetchTask(callback);
              pendingTask = task;
              task.execute(item.uri);
            }
            else
            {
              prepareAndStartTrackInfoIntent(item, TrackInfo2.empty());
            }
          }
          else
          {
            pendingItem = item;

            TrackInfoListener callback = new Audio174611TrackInfoListener(this, item);

            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(callback);
              pendingTask = task;
              try
              {
                String url = item.uri;
                String folder = (playlist != null ? playlist.folder : null);
                // An empty or null folder means the uri is the asset path itself. For example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (folder != null && !"".equals(folder))
                  url = folder + "/" + url;
                AssetFileDescriptor afd = getAssets().openFd(url);
                task.execute(afd);
              } catch (IOException e)
              {
                // If the asset cannot be opened, the pending fetch is cleared and an empty-info
                // dialog is posted, so the progress dialog does not stay on screen.
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable() {
                    public void run()
                    {
                      prepareAndStartTrackInfoIntent(item, TrackInfo2.empty());
                    }
                  });
                }
              }
            }
            else
            {
              UrlMetadataTask task = new UrlMetadataTask(callback);
              pendingTask = task;
              task.execute(item.uri);
            }
          }
        }
        else if (handler != null)
          handler.post(new Runnable() {
            public void run()
            {
              // With no pending item, for example after a restore that had no fetch running, the
              // progress dialog is removed on the next loop turn instead of staying open.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        break;
    }
  }

  /**
   * Clears the pending fetch, then does the UI work through the handler on the main thread. It
   * removes the progress dialog, fills the track-info fields, and shows the info dialog. A null or
   * empty TrackInfo2 gives just the item title and an empty stream section.
   */
  void prepareAndStartTrackInfoIntent(final AudioItem audioItem, final TrackInfo2 info)
  {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() {
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (info != null && info != TrackInfo2.empty())
          {
            String eol = System.getProperty("line.separator");
            // A stream song title is added below the item title, separated by a blank line, for
            // example "Station", an empty line, then "Song".
            if (info.getSongTitle().length() > 0)
              trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
            else
              trackInfoTitle = audioItem.title;
            // The stream section has five lines: online or offline (from whether status is
            // non-zero), current and unique listeners, peak listeners, max listeners, and bitrate.
            trackInfoShoutcast
                = getString(info.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + eol
                + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners)
                + eol
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + eol
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + eol
                + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank here, so onPrepareDialog hides those sections;
          // only the item's description fills the lower part.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          differsFromLastHtml(audioItem.uri);
        }
      });
    }
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is shown as an action-bar icon when sharing is enabled and removed otherwise.
    // Refresh is kept only while refreshNeeded is set, and a spinner requested before the menu
    // existed is started now.
    if (showShareOption)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Ticks the submenu entries that match the stored shuffle and repeat modes, so the menu always
   * reflects the preferences, not the playlist object.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem setModeItem = menu.findItem(R.id.shuffle_mode);
    if (setModeItem != null)
    {
      SubMenu submenu = setModeItem.getSubMenu();
      if (submenu != null)
      {
        MenuItem item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
        if (item != null)
          item.setChecked(true);
      }
    }
    setModeItem = menu.findItem(R.id.repeat_mode);
    if (setModeItem != null)
    {
      SubMenu submenu = setModeItem.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int modeItemRes = R.id.repeat_mode_off;
        // OFF and any mode not listed keep the default repeat_mode_off entry.
        switch (repeatMode)
        {
          case ONE_TRACK:
            modeItemRes = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeItemRes = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = submenu.findItem(modeItemRes);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // prohibitParent marks an item as fully handled here. The shuffle entries and unknown ids
    // leave it false, so super.onOptionsItemSelected also sees them.
    boolean prohibitParent = false;

    int id = item.getItemId();
    switch (id)
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        prohibitParent = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, so the list returns to the same row once
        // the expanded playlist arrives.
        savePosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        prohibitParent = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        prohibitParent = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat entries only take effect when a playlist exists; without one they fall through to
      // super.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);

          prohibitParent = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

          prohibitParent = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

          prohibitParent = true;
        }
        break;

      case R.id.share:
        String nowPlaying = "";
        // The share text comes from the service's now-playing text, unless that is no_track, with
        // a stream's uri added. Without a current service track it uses this playlist's current
        // item, and otherwise a line with the app name.
        if (audioService != null && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null
              && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track)))
            nowPlaying = getString(R.string.listening_to, trackTitle);

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream())
          {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += currentItem.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlaying = formatTrackTitle(currentItem);
          }
        }
        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        prohibitParent = true;
        break;

      default:
        prohibitParent = false;
    }

    return (prohibitParent ? true : super.onOptionsItemSelected(item));
  }

  /**
   * Reads the player type, binds the audio service once (bindRequested stops a second bind before
   * the connection arrives), and registers three receivers. Only in-process broadcasts reach them
   * because LocalBroadcastManager is used. refreshPlayerUi shows the disabled state until the
   * connection arrives.
   */
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START",
          null, this, AudioService.class);
      serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
          "com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds the player, unregisters all three receivers, drops cached views, and stops
   * the blink and spinner. This reverses onStart, so a later onStart can bind and register again.
   */
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio174611_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopBlink();

    stopRefreshAnimation();
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    com.E.L.I.lab.dev3939.andapps052.AdHelper.loadAd(this, adLayout);
  }

  /**
   * Cancels any metadata fetch so its callback cannot post dialogs after the activity is gone.
   */
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that a configuration change is keeping the instance; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected void onUserLeaveHint()
  {
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * With these flags false, onCreateContextMenu adds no ringtone, notification, alarm or share
   * entries, and the matching branches of onContextItemSelected do nothing. showShareOption
   * removes the share action from the options menu.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShareTrack = false;
  private boolean showShareOption = false;

  int appNameResId = -1;
  private int activeColor = -1 & 0xDFFFFFFF;
  private int inactiveColor = -1 & 0xDFFFFFFF;
  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * bindRequested becomes true when bindService is called and serviceBound becomes true on
   * connection; onStop clears both after unbinding.
   */
  private boolean bindRequested = false;
  private boolean serviceBound = false;
  private boolean cacheBound;

  private LocalBroadcastManager localBroadcastManager;

  private CacheSyncTask cacheSyncTask;

  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The track-info fields are saved and restored with the instance, so an open info dialog keeps
   * its content and scroll position across recreation.
   */
  boolean showingTrackInfo;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  /**
   * Ids for the legacy managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int
      DIALOG_TRACK_INFO = 2,
      DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The item whose metadata is being fetched and the task fetching it. Both are cleared when the
   * result is shown, when the progress dialog is cancelled, or in onDestroy.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;

  /**
   * Uri of the last live stream whose metadata came back empty; differsFromLastHtml compares
   * against it.
   */
  volatile String lastBadHtml;

  private boolean playlistExpandable;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistLoader pendingLoader;

  private AudioService audioService;
  private AudioCacheService cacheService;

  private Playlist playlist;

  private MenuItem refreshItem;
  /**
   * refreshNeeded decides whether the refresh menu item exists. progressRunning records a spinner
   * request made before refreshItem was available.
   */
  private boolean refreshNeeded;
  private boolean progressRunning;
  private String statusText;

  private boolean autoPlayOnStart;
  private int autoPlayTrack = -1;
  private boolean retainingInstance;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  /**
   * -1 in permissionRequestCode and pendingItemIndex means no sound-setting request is waiting for
   * a permission answer.
   */
  private int rotation = -1, permissionRequestCode = -1, pendingItemIndex = -1;

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore broadcasts for other playlists
      if (!isPlayingPlaylist())
        return;

      if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
      {
        // valueOf requires the extra to be the exact name of a PlayerState constant; a missing
        // extra makes valueOf throw.
        String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

        switch (state)
        {
          // Preparing shows the new title, switches to the pause button, and resets the progress
          // to 0:00 before the track starts.
          case Preparing:
            if (audioService != null)
              setTrackTitleText(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Paused starts the blink timer, so the elapsed time flashes until playback resumes or
          // stops.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // A stopped player clears the title unless it already says no_track, which keeps the
            // no-track message visible.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track)))
              setTrackTitleText("");
            break;
        }
        // Every state change redraws the list so the row's playing or paused marker follows the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. New text that arrives while the player is stopped and a
        // real title is showing is blanked, so a stopped player shows no stale track name.
        if (nowPlaying == null || nowPlaying.length() == 0)
          nowPlaying = getString(R.string.no_track);
        else if (audioService != null
            && audioService.getState() == AudioService.PlayerState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track)))
          nowPlaying = "";
        setTrackTitleText(nowPlaying);
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do for track changes
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitleText(errorMessage);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // A fresh load replaces the screen's playlist with the manager's, keeps the stored repeat
      // and shuffle modes, syncs the service, redraws, and saves the result.
      if ("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This is worked out before the playlist is replaced, because matches compares against the
        // old one. A service with no playlist also counts, so it receives the loaded playlist.
        boolean serviceIsPlayingThis = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio174611_PlaylistManager
            .getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          savePlaylist();

          if (serviceIsPlayingThis)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlayerUi();

          if (audioService != null
              && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved playlist could be loaded, the resource arrays are expanded instead, and
        // the result comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if (("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)))
      {
        // Same adoption as for a load, but without savePlaylist, since expandPlaylist asks the
        // manager to save after expanding. The spinner is stopped even when the manager returned
        // no playlist.
        boolean serviceIsPlayingThis = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio174611_PlaylistManager
            .getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (serviceIsPlayingThis)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {

      }
      else if ("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The status extra must be the exact name of a PlaylistStatus constant. Only
          // ERROR_EXPANDING changes the UI, by stopping the spinner; load and save errors leave
          // the screen as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
  }

  /**
   * A background pass that brings each row's cache record in line with the files on disk and the
   * player's current track. It reads everything through activity, which has to be assigned before
   * execute. Its Boolean result says whether the list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio174611 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      boolean needRefresh = false;

      if (activity.playlist != null && activity.cacheService != null)
      {
        // When isCacheEnabled is false, every cached flag is cleared below. Queued downloads start
        // only when isDownloadAllowed is true.
        boolean hasWifi = NetworkUtils.isCacheEnabled();
        boolean hasNetwork = NetworkUtils.isDownloadAllowed();

        if (activity.audioService != null)
        {
          boolean isPlayingThis = activity.playlist.matches(
              activity.audioService.getPlaylist());

          // When the service holds another playlist, matches is tested against
          // AudioItem.empty(), so no row counts as the service's track.
          AudioItem audioItemForService = (isPlayingThis
              ? activity.audioService.getCurrentItem() : AudioItem.empty());

          for (int i = 0, count = activity.playlist.size();
               i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              boolean isAudioServiceTrack = item.matches(audioItemForService);

              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // A record marked cached loses the mark when caching is off, the file name is
                // empty, or the file is missing. A DOWNLOADED record without the mark gets it if
                // the file exists, and is reset to NONE otherwise.
                if (cacheItem.cached)
                {
                  if (!hasWifi || activity.cacheService == null
                      || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                      || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    needRefresh = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (!hasWifi || activity.cacheService == null
                        || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                        || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                    {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    else
                      activity.cacheService.setItemFlag(uri, true);
                    needRefresh = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued items start downloading only when downloads are allowed, and only for
                // downloadable, non-live items. PLAYING or STREAMING records for any row other
                // than the service's current track are set to STOPPED.
                if (hasNetwork && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.cacheService.download(item.uri);
                }
                else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING)
                {
                  if (!isPlayingThis || !isAudioServiceTrack)
                  {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    needRefresh = true;
                  }
                }
              }

              // The service's current track gets STREAMING or PLAYING while audio plays and PAUSED
              // while paused; a stopped service leaves its state unchanged.
              if (isPlayingThis && isAudioServiceTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  needRefresh = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  needRefresh = true;
                }
              }
            }
          }
        }
        else
        {
          // With no audio service, only the file and flag checks run, because no row can be the
          // playing track.
          for (int i = 0, count = activity.playlist.size();
               i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.cached)
                {
                  if (!hasWifi || activity.cacheService == null
                      || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                      || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    needRefresh = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (!hasWifi || activity.cacheService == null
                        || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                        || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                    {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    else
                      activity.cacheService.setItemFlag(uri, true);
                    needRefresh = true;
                  }
                }
              }
            }
          }
        }
      }

      boolean b = needRefresh;
      return new Boolean(b);
    }

    protected final void onCancelled()
    {

    }

    /**
     * A cancelled task never touches the list, and it is redrawn only when some record changed.
     */
    protected final void onPostExecute(Boolean needRefresh)
    {
      if (!isCancelled())
      {
        if (needRefresh && activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Created on the thread that builds the activity, which is the main thread, so posted runnables
   * can touch views.
   */
  private final Handler handler = new Handler();

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Takes the service from the binder and syncs the UI. If the service already holds a matching,
    // non-empty playlist, this screen adopts that same instance so later index changes by the
    // service show here. Otherwise the service receives this screen's playlist. Then the same
    // autoplay check as in refreshList runs, clearing both autoplay requests.
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Sync the UI up
      refreshPlayerUi();
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlayerState.Paused)
      {
        if (blinkTimer != null)
          blinkTimer.start();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Adopt the service's playlist when it holds the same tracks
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // Synchronize the service with the playlist
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // The check is made after the playlists are synced. A paused service on a different
        // playlist may be taken over, but a pause on this playlist is left alone.
        boolean isSameAudioService = playlist.matches(audioService.getPlaylist());
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped()
              || (audioService.isPaused() && !isSameAudioService))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          if (audioService.isStopped()
              || (audioService.isPaused() && !isSameAudioService))
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
      // Initialize the toggle buttons
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();

      cacheBound = true;

      // On connection the service is pointed at the shared "audio_cache.dat" file and this
      // screen's own cache file is merged into it.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio174611_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Each tick flips the elapsed-time view between visible and invisible. It does nothing before
   * currentTimeView has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean blinkVisible = false;

  /**
   * Stops the timer and makes the time visible again, so a stop during the invisible phase never
   * leaves the time hidden.
   */
  void stopBlink()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Updates the seek bar and elapsed time, then schedules itself 1000 ms later for as long as the
   * service reports playing. The loop ends once playback stops or seekBar is cleared in onStop.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run()
    {
      if (audioService != null)
      {
        int position;

        if (seekBar != null)
        {
          position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * This preferences file stores REPEAT_MODE and PLAYLIST_MODE. The list scroll position goes to
   * the activity's own getPreferences file instead.
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity",
        Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getAudioPrefs();

    if (prefs != null)
    {
      // A missing key reads as OFF. A stored string that is not a RepeatMode constant makes
      // valueOf throw. The fallbacks below only run when no preferences object is returned.
      mode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode eventShuffleMode = null;

    SharedPreferences prefs = getAudioPrefs();

    if (prefs != null)
    {
      // A missing key reads as SEQUENTIAL. As with repeat mode, the stored value must be an exact
      // ShuffleMode constant name.
      eventShuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (eventShuffleMode == null)
    {
      if (playlist != null)
        eventShuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        eventShuffleMode = audioService.getShuffleMode();
      else
        eventShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return eventShuffleMode;
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.action.SAVE",
        null, this, Audio174611_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174611_playlist.json");
    // The playlist is published to the manager before the SAVE intent starts, because the intent
    // carries only the file name.
    Audio174611_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the new playlist to the audio service, keeping the current track
  // position when the service is playing the same tracks
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    // With no service playlist, the new playlist is handed over as it is.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service playlist is not equal to this screen's playlist, the new one is used
        // only if it matches the service's tracks; otherwise the service keeps its own playlist
        // unchanged.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
            return;

          // The service's index is trusted only if it still points at the item being played.
          // Otherwise the item is searched for in the new playlist, first as an item and then by
          // uri. An index of -1 leaves the new playlist's cursor where it was.
          int playlistIndex = servicePlaylist.getCurrentIndex();
          if (playlistIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                audioService.getCurrentItem()))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              playlistIndex = newPlaylist.indexOf(audioItem);
              if (playlistIndex == -1)
                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
            }
            else
              playlistIndex = -1;
          }
          if (newPlaylist.isValidIndex(playlistIndex))
            newPlaylist.setCurrentIndex(playlistIndex);
        }

        // The player state is copied, so list rows show the service's current state on the new
        // playlist.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * A textColor of -1 takes the primary colour of the toolbar theme as the active colour. The
   * inactive colour is the theme's secondary colour derived from it. Transport buttons and time
   * texts get the active colour.
   */
  private void applyTheme(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = textColor;
      }
    }
    else
    {
      activeColor = textColor;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    ImageView themeableButton = (ImageView) findViewById(R.id.play);
    if (themeableButton != null)
      themeableButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    themeableButton = (ImageView) findViewById(R.id.pause);
    if (themeableButton != null)
      themeableButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView themeableTextView = (TextView) findViewById(R.id.track_title);
    if (themeableTextView != null)
      themeableTextView.setTextColor(activeColor);

    themeableTextView = (TextView) findViewById(R.id.time_current);
    if (themeableTextView != null)
      themeableTextView.setTextColor(activeColor);

    themeableButton = (ImageView) findViewById(R.id.prev);
    if (themeableButton != null)
      themeableButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    themeableButton = (ImageView) findViewById(R.id.next);
    if (themeableButton != null)
      themeableButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
    // switch them to the active tint when the mode is on.
    themeableButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (themeableButton != null)
      themeableButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    themeableButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (themeableButton != null)
      themeableButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    themeableTextView = (TextView) findViewById(R.id.time_total);
    if (themeableTextView != null)
      themeableTextView.setTextColor(activeColor);
  }
}
