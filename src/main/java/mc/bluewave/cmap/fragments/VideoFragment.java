package mc.bluewave.cmap.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;

public class VideoFragment extends Fragment implements ActivityCallbacks {

	private AppPrefs settings;
	private String title = "", urlSuffix, analyticTag;
	private String itemUrl = "";
	private CatalogStore catalog;
	private Item item;
	private VideoView videoView;
	private ProgressDialog progressDialog;
	private MediaController mediaController;
	private boolean noUserTruck = false;
	private boolean isHomeScreen = false;

	/**
	 * Liberar el objeto MediaPlayer del VideoView y desassociarlo.
	 */
	private void releasePlayer() {
		// videoView and mediaController are assigned together in onCreateView(LayoutInflater, ...), so a
		// non-null videoView implies a controller. Nulling both makes a second call, as onDestroy() can
		// make after onStart(), do nothing.
		if (videoView != null) {
			videoView.stopPlayback();
			mediaController.destroyDrawingCache();
			videoView.destroyDrawingCache();
			videoView = null;
			mediaController = null;
		}
	}

	/**
	 * Crear la vista de video con su controlador y el diálogo de carga.
	 */
	@Override
	public View onCreateView(LayoutInflater pinflater, ViewGroup container,
			Bundle pbundle) {
		videoView = (VideoView) pinflater.inflate(
				AppResources.LayoutIds.video_fragment, container, false);

		// Create media controller
		mediaController = new MediaController(getActivity());

		// Associate media controller
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getString(AppResources.StringIds.__streamVidTitle));
		progressDialog.setMessage(getString(AppResources.StringIds.__buffering));
		progressDialog.setIndeterminate(false);
		// Not cancelable, so the dialog closes only in onPrepared or on the missing-file path.
		progressDialog.setCancelable(false);

		return videoView;
	}

	@Override
	public void onCreate(Bundle pbundle) {
		super.onCreate(pbundle);
		settings = AppPrefs.create(getActivity());
		catalog = new CatalogStore(getActivity());
	}

	@Override
	public void dispatchTouch(MotionEvent ev) {}

	/**
	 * Controlador de las respuestas de los Intent que se lanzan desde este
	 * Fragmento. No hace nada.
	 */
	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * Pillamos los argumentos del Bundle y extraemos el URLSuffix.
	 * 
	 * También buscamos el item dentro del catalogStore y lo almacenamos. Más
	 * tarde, al iniciar el fragmento, se podrá cargar el Video.
	 */
	@Override
	public void onActivityCreated(Bundle pbundle) {
		super.onActivityCreated(pbundle);
		if (AppUtils.isConfigured(settings)) {
			// primero vemos si vienen algunos argumentos (pueden venir
			// vacios
			Bundle b = getArguments();
			// With no arguments, item stays null and itemUrl stays "", so onStart() goes the local-file
			// route.
			if (b != null) {
				// Pillamos el titulo y suffix url
				title = b.getString("title");
				urlSuffix = b.getString("URL_Suffix");
				itemUrl= b.getString("Item_URL");
				analyticTag = b.getString("analytic_tag");
				noUserTruck = b.getBoolean("noUserTruck", false);
				isHomeScreen = b.getBoolean("isHomeScreen", false);
				// An Item_URL makes a "video" Item from the title and suffix instead of a catalog
				// lookup; onStart() then streams that URL.
				if (!AppUtils.isNullOrEmpty(itemUrl)) {
					item = new Item(title);
					item.setURLSuffix(urlSuffix);
					item.setItemType("video");
				} else {
					item = catalog.findItemByUrlSuffix(urlSuffix);	
				}
			}
		} else {
			AppUtils.handleInvalidSettings(getActivity());
		}
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onContentPause() { }

	/**
	 * Al dar inicio, cargamos el video indicado por la URL y damos inicio a la
	 * ejecución.
	 */
	@Override
	public void onStart() {
		super.onStart();
		progressDialog.show();
		// isNullOrEmpty covers both the "" default and a null from a missing "Item_URL" key.
		if (!AppUtils.isNullOrEmpty(itemUrl))
			videoView.setVideoURI(Uri.parse(itemUrl));
		else
		{
			// ruta local del archivo del item
			String filePath = AppUtils.getCachedFilePath(getActivity(), AppUtils.buildItemFileNameFor(item));
			if (!AppUtils.isNullOrEmpty(filePath)) {
				videoView.setVideoPath(filePath);
			} else {
				progressDialog.hide();
				// Releasing here sets videoView to null, so the check below skips focus and the
				// prepared listener.
				releasePlayer();
				// show error message, no file found
				AppUtils.showMessageToast(getActivity(), AppUtils.getLocalizedString(getActivity(), settings, "L_No_File_Text"));
			}
		}
		if (videoView != null) {
			videoView.requestFocus();
			// Playback starts and the dialog closes only once the player is prepared.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.start();
					progressDialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onContentResume() {
		if (isHomeScreen)
			AnalyticsTracker.trackHome(getActivity(), settings);
		else
			if (analyticTag != null)
				AnalyticsTracker.trackPage(getActivity(), settings, analyticTag);
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppUtils.isConfigured(settings)) {
			if (!noUserTruck) {
				onContentResume();
			}
			// Resumes only when not already playing; onPause() likewise pauses only while playing.
			if(videoView!=null && !videoView.isPlaying())
				videoView.resume();
		} else {
			AppUtils.handleInvalidSettings(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(videoView!=null && videoView.isPlaying())
			videoView.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings = null;
		catalog = null;
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		// progressDialog is dismissed before it is dropped; releasePlayer stops playback if the
		// view still exists.
		releasePlayer();
		AppUtils.logWithLevel("[Video]", "Destroyed", Log.DEBUG);
	}
}
