/*
 * Shows an authentication message and an optional button for a protected document. onCreate builds
 * the settings, catalog store and item dispatcher, and onCreateView finds the message and button
 * views. onActivityCreated then fills them from the fragment arguments. Pressing the button calls
 * authentificate, which looks up the item by suffix and hands it to the dispatcher's click
 * handling.
 */
package mc.bluewave.cmap.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class AuthDocFragment extends Fragment {

	/**
	 * These defaults are overwritten from the arguments, and Bundle.getString returns null for a
	 * missing key, so missing values become null rather than keeping these defaults.
	 */
	private String title = "";
	private String urlSuffix = "";
	private String message;
	private String analyticTag = "";
	private String buttonText = "Load Document ?";

	/**
	 * Read from the "button" argument, where getBoolean gives false when it is missing, which
	 * hides the button.
	 */
	private boolean showButton = false;

	private AppPrefs settings;
	private CatalogStore dataSource;
	private ItemDispatcher presenter;

	private Button authButton;
	private TextView authMessage;

	private Item item = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(AppResources.LayoutIds.auth_doc_fragment, container, false);

		TitleBarStyler.styleBackgroundColor(settings, view);

		authMessage = (TextView) view.findViewById(AppResources.ViewIds.authMsg);
		authButton = (Button) view.findViewById(AppResources.ViewIds.authBt);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());
		dataSource = new CatalogStore(getActivity());
		presenter = new ItemDispatcher(getActivity(), settings, dataSource);
	}

	/**
	 * The button's click listener calls this with the clicked view, which is passed through to the
	 * dispatcher. An empty suffix shows an error or no-connection message instead, and an unknown
	 * suffix does nothing.
	 */
	public void authentificate(View view) {
		if (!AppUtils.isNullOrEmpty(urlSuffix)) {
			// The keyboard is hidden before the item is handled, so it does not stay open over
			// whatever the dispatcher opens.
			AppUtils.hideKeyboard(getActivity());
			item = dataSource.findItemByUrlSuffix(urlSuffix);
			if (item != null) {
				presenter.handleItemClick(view, item, analyticTag);
			}
		} else {
			AppUtils.showErrorOrNoConn(getActivity(), settings);
		}
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are filled only for a configured app with arguments; otherwise the layout
		// keeps its own text and button.
		if (AppUtils.isConfigured(settings)) {
			Bundle args = getArguments();
			if (args != null) 
			{
				title = args.getString("title");
				urlSuffix = args.getString("URL_Suffix");
				analyticTag = args.getString("analytic_tag");

				message = args.getString("message");
				showButton = args.getBoolean("button");
				buttonText = args.getString("buttonTxt");

				// The message goes through wrapMessageHtml and is then rendered as HTML. A missing
				// or empty message leaves the layout's own text.
				if (!AppUtils.isNullOrEmpty(message)) {
					authMessage.setText(Html.fromHtml(AppUtils.wrapMessageHtml(getActivity(), message)));
				}

				if (showButton) {
					// A null or empty "buttonTxt" argument falls back to a bold built-in label.
					if (!AppUtils.isNullOrEmpty(buttonText)) {
						authButton.setText(buttonText);
					} else {
						authButton.setText(Html.fromHtml("<b> AUTHENTICATE </b>"));
					}
					authButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AuthDocFragment.this.authentificate(v);
						}
					});
				} else {
					// hide button 
					authButton.setVisibility(View.GONE);
				}
			}
		} else {
			// This is reached only when the app is not configured; missing arguments alone show
			// nothing.
			AppUtils.showLoadError(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		// The store and dispatcher are released here, so authentificate must not run after
		// destroy.
		super.onDestroy();

		settings = null;
		dataSource = null;
		presenter = null;

		AppUtils.logInfo("[Document authentication]", "Destroy");
	}
}
