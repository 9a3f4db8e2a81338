package mc.bluewave.cmap.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.FooterLoader;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.fragments.DashboardFragment;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.ui.StyledButton;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Shortcut dialog that manages launcher and fastbar catalog entries.
 */
public class ShortcutDialog extends Dialog {

	private Context context;
	private Fragment fragment;
	private AlertDialog dialog;
	private View view;
	private RadioGroup choiceGroup;
	private RadioButton launcherRadio, fastBarRadio;
	private EditText nameInput;
	private TextView nameTitle, orderTitle;
	private StyledButton saveButton, deleteButton;
	private Spinner orderSpinner;
	private int launcherOrder = 0;
	private int fastBarOrder = 0;
	private String[] launcherOrders;
	private String[] fastBarOrders;
	private ArrayAdapter launcherAdapter;
	private ArrayAdapter fastBarAdapter;
	private AppPrefs helper;
	private Item item;
	private CatalogStore catalogHelper;
	private ItemDispatcher dataStore;
	private boolean isLauncherEdit = false;
	private boolean isFastBarEdit = false;

	/**
	 * Constructs the shortcut dialog and immediately shows it.
	 *
	 * @param context
	 *            Android context
	 * @param fragment
	 *            host fragment
	 * @param helper
	 *            app preferences
	 * @param catalogHelper
	 *            catalog persistence helper
	 * @param dataStore
	 *            data store passed on for fast-bar content loading
	 * @param item
	 *            source item being configured
	 */
	public ShortcutDialog(Context context, Fragment fragment, AppPrefs helper,
			CatalogStore catalogHelper, ItemDispatcher dataStore, Item item) {
		super(context);
		this.context = new WeakReference<Context>(context).get();
		this.fragment = fragment;
		this.item = item;
		this.helper = helper;
		this.catalogHelper = catalogHelper;
		this.dataStore = dataStore;
		this.helper.getConfig();

		buildView();
		// The dialog appears as soon as it is constructed, so the catalogs are loaded on the
		// constructing thread.
		show();
	}

	/**
	 * Stores the chosen catalog through the catalog helper on a
	 * {@link BackgroundLooperThread}.
	 *
	 * @param action
	 *            0 for the launcher catalog, 1 for the fast-bar catalog
	 */
	private void runAction(final int action) {
		BackgroundLooperThread thread = new BackgroundLooperThread(new Runnable() {
			@Override
			public void run() {
				// Nothing is stored when the matching catalog is null. The write happens on a
				// BackgroundLooperThread, not on the calling thread.
				switch (action) {
					case 0:
						if (CmapApplication.launcherUserShortcuts != null) {
							catalogHelper.storeCatalog("_launcher_scu",
									CmapApplication.launcherUserShortcuts);
						}
						break;
					case 1:
						if (CmapApplication.fastBarUserShortcuts != null) {
							catalogHelper.storeCatalog("_fastBar_scu",
									CmapApplication.fastBarUserShortcuts);
						}
						break;
				}
			}
		});

		thread.postTask();
	}

	/**
	 * Inserts the given item into the launcher catalog at the selected
	 * position, renumbers, and closes the dialog.
	 *
	 * @param item
	 *            item to insert
	 * @param isCopy
	 *            {@code true} when inserting a clone rather than the original
	 */
	private void addLauncherItem(Item item, boolean isCopy) {
		// Concatenating with "" turns the Editable into a String.
		item.setItemCaption("" + nameInput.getText());
		item.setItemOrder(launcherOrder);
		item.setFromUser(true);
		// Insert first, then renumber, so every order value equals its index, 0 to size - 1.
		CmapApplication.launcherUserShortcuts.add(item, launcherOrder);
		renumberLauncher();
		dismissDialog();
	}

	/**
	 * Inflates the two-radio form, the label editor, the order spinner, and
	 * the action buttons, then wraps them in an {@link AlertDialog}.
	 */
	private void buildView() {
		Context tmpContext = context;
		LayoutInflater inflater = LayoutInflater.from(tmpContext);
		view = inflater.inflate(AppResources.LayoutIds.scu_edit, null);

		setupChoices();

		nameTitle = (TextView) view.findViewById(AppResources.ViewIds.name_title);
		nameTitle.setText(AppUtils.getLocalizedString(context, helper, "L_ItemLabelTitle_Text"));

		nameInput = (EditText) view.findViewById(AppResources.ViewIds.name);
		((EditText) nameInput).setText(item.getItemCaption());

		orderTitle = (TextView) view.findViewById(AppResources.ViewIds.order_title);
		orderTitle.setText(AppUtils.getLocalizedString(context, helper, "L_OrderTitle_Text"));

		orderSpinner = (Spinner) view.findViewById(AppResources.ViewIds.order);
		saveButton = (StyledButton) view.findViewById(AppResources.ViewIds.save);
		deleteButton = (StyledButton) view.findViewById(AppResources.ViewIds.delete);

		setupLauncherSpinner();
		setupFastBarSpinner();

		// This must come after setupChoices and both spinner setups. Checking the radio fires the
		// group listener, which binds launcherAdapter and the buttons, and those must already
		// exist.
		launcherRadio.setChecked(true);

		ContextThemeWrapper ctw = new ContextThemeWrapper(context,
				AppResources.Styles.AppTheme_Dialog);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
		alertDialogBuilder.setTitle(AppUtils.getLocalizedString(context, helper, "L_ShortCuts_Text") + " : "
				+ item.getItemCaption());
		alertDialogBuilder.setView(view);

		alertDialogBuilder.setIcon(AppResources.Drawables.scu);
		alertDialogBuilder.setCancelable(true);

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ShortcutDialog.this.dismiss();
			}
		});

		dialog = alertDialogBuilder.create();
	}

	/**
	 * Inserts the given item into the fast-bar catalog at the selected
	 * position, renumbers, and closes the dialog.
	 *
	 * @param item
	 *            item to insert
	 * @param isCopy
	 *            {@code true} when inserting a clone rather than the original
	 */
	private void addFastBarItem(Item item, boolean isCopy) {
		item.setItemCaption("" + nameInput.getText());
		item.setItemOrder(fastBarOrder);
		item.setFromUser(true);
		CmapApplication.fastBarUserShortcuts.add(item, fastBarOrder);
		renumberFastBar();
		dismissDialog();
	}

	/**
	 * Builds the "first / 2 / 3 / ... / last" position choice array for the
	 * given item count.
	 *
	 * @param count
	 *            number of position slots to enumerate
	 * @return position labels
	 */
	private String[] buildOrderChoices(int count) {
		// count must be at least 1, because orders[0] is always written. For count 4 the result is
		// first, 2, 3, last; for count 1 it is just first.
		String[] orders = new String[count];
		orders[0] = "first";
		if (count > 1) {
			orders[count - 1] = "last";
		}
		if (count > 2) {
			int i = 1;
			for (int n = 2; i < count - 1; i++, n++) {
				orders[i] = "" + n;
			}
		}
		return orders;
	}

	/** Binds the launcher/fast-bar radio group and switches the order spinner on change. */
	private void setupChoices() {
		choiceGroup = (RadioGroup) view.findViewById(AppResources.ViewIds.choice);
		launcherRadio = (RadioButton) view.findViewById(AppResources.ViewIds.inLuancher);
		launcherRadio.setText(AppUtils.getLocalizedString(context, helper, "L_Launcher_Text"));
		fastBarRadio = (RadioButton) view.findViewById(AppResources.ViewIds.infastBar);
		choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == AppResources.ViewIds.infastBar) {
					showFastBarOrder();
				} else if (checkedId == AppResources.ViewIds.inLuancher) {
					showLauncherOrder();
				}
			}
		});
	}

	/**
	 * Fills the fast-bar order spinner with position labels and determines
	 * whether this item is already present in the fast-bar catalog.
	 */
	private void setupFastBarSpinner() {
		boolean isfastBarActivated = CmapApplication.appConfig.isFastBarActivated();
		if (isfastBarActivated) {
			fastBarRadio.setText(AppUtils.getLocalizedString(context, helper, "L_Fastbar_Text"));
			catalogHelper.loadFastBarCatalog();
			if (CmapApplication.fastBarUserShortcuts == null) {
				CmapApplication.fastBarUserShortcuts = new CatalogItem();
			} else {
				// Edit mode needs a user-created item that is already in the catalog. Any other
				// item goes through the copy path, so the original object is never inserted.
				if (item.isFromUser() && CmapApplication.fastBarUserShortcuts.getItems().contains(item)) {
					isFastBarEdit = true;
				}
			}
			int items = CmapApplication.fastBarUserShortcuts.size();
			// When creating, one extra slot is offered for appending. In both cases count is at
			// least 1, which buildOrderChoices requires.
			items = !isFastBarEdit ? items + 1 : items;
			fastBarOrders = buildOrderChoices(items);
			fastBarAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item,
					fastBarOrders);
		} else {
			// When the fast bar is off, fastBarAdapter stays null. Hiding the radio keeps
			// showFastBarOrder from being reached through it.
			fastBarRadio.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the launcher order spinner and determines whether this item is
	 * already present in the launcher catalog.
	 */
	private void setupLauncherSpinner() {
		catalogHelper.loadLauncherCatalog();
		if (CmapApplication.launcherUserShortcuts == null) {
			CmapApplication.launcherUserShortcuts = new CatalogItem();
		} else {
			if (item.isFromUser() && CmapApplication.launcherUserShortcuts.getItems().contains(item)) {
				isLauncherEdit = true;
			}
		}
		int items = CmapApplication.launcherUserShortcuts.size();
		items = !isLauncherEdit ? items + 1 : items;
		launcherOrders = buildOrderChoices(items);
		launcherAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item,
				launcherOrders);
	}

	/** Switches the order spinner to launcher positions and rebinds buttons. */
	private void showLauncherOrder() {
		setupLauncherListener();
		setupLauncherButtons();
	}

	/** Wires the launcher spinner selection listener and pre-selects the current position. */
	private void setupLauncherListener() {
		orderSpinner.setAdapter(launcherAdapter);

		orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A label maps to a zero-based index. "2" maps to 1, and "last" maps to the
				// current catalog size. Until a selection is reported, launcherOrder keeps its
				// previous value, which starts at 0.
				String selectedType = "" + parent.getItemAtPosition(position);
				if (selectedType.equalsIgnoreCase("first")) {
					launcherOrder = 0;
				} else if (selectedType.equalsIgnoreCase("last")) {
					launcherOrder = CmapApplication.launcherUserShortcuts.size();
				} else {
					launcherOrder = Integer.parseInt(selectedType) - 1;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		if (isLauncherEdit) {
			// Spinner positions match catalog indexes one to one, so the item's index also selects
			// its own label.
			launcherOrder = CmapApplication.launcherUserShortcuts.indexof(item);
			orderSpinner.setSelection(launcherOrder);
		}
	}

	/** Configures save/delete buttons for launcher create or edit mode. */
	private void setupLauncherButtons() {
		if (isLauncherEdit) {
			saveButton.setText(AppResources.Strings.__sct_edit);
			deleteButton.setText(AppResources.Strings.__sct_delete);

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteLauncherItem();
				}
			});
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			saveButton.setText(AppResources.Strings.__sct_create);
			deleteButton.setVisibility(View.GONE);
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLauncherSave();
			}
		});
	}

	/** Dispatches save to either edit-in-place or copy, depending on mode. */
	private void onLauncherSave() {
		if (isLauncherEdit) {
			// The item is removed before being re-added at the chosen position, so it moves rather
			// than appearing twice.
			CmapApplication.launcherUserShortcuts.removeItem(item);
			addLauncherItem(item, false);
		} else {
			copyLauncherItem();
		}
	}

	/** Clones the current item and adds the clone to the launcher catalog. */
	private void copyLauncherItem() {
		// If cloning fails, only a log entry is written. Nothing is added and the dialog stays
		// open.
		try {
			Item copyItem = item.clone();
			if (copyItem != null) {
				addLauncherItem(copyItem, true);
			}
		} catch (Exception e) {
			Log.e("SCU", "Copy Field", e);
		}
	}

	/** Assigns sequential order values to all launcher items after insert or delete. */
	private void renumberLauncher() {
		for (int i = 0; i < CmapApplication.launcherUserShortcuts.size(); i++) {
			CmapApplication.launcherUserShortcuts.getItem(i).setItemOrder(i);
		}
	}

	/** Removes the current item from the launcher catalog and closes the dialog. */
	private void deleteLauncherItem() {
		CmapApplication.launcherUserShortcuts.removeItem(item);
		renumberLauncher();
		dismissDialog();
	}

	/** Switches the order spinner to fast-bar positions and rebinds buttons. */
	private void showFastBarOrder() {
		setupFastBarListener();
		setupFastBarButtons();
	}

	/** Wires the fast-bar spinner selection listener and pre-selects the current position. */
	private void setupFastBarListener() {
		orderSpinner.setAdapter(fastBarAdapter);

		orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selectedType = "" + parent.getItemAtPosition(position);
				if (selectedType.equalsIgnoreCase("first")) {
					fastBarOrder = 0;
				} else if (selectedType.equalsIgnoreCase("last")) {
					fastBarOrder = CmapApplication.fastBarUserShortcuts.size();
				} else {
					fastBarOrder = Integer.parseInt(selectedType) - 1;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		if (isFastBarEdit) {
			fastBarOrder = CmapApplication.fastBarUserShortcuts.indexof(item);
			orderSpinner.setSelection(fastBarOrder);
		}
	}

	/** Configures save/delete buttons for fast-bar create or edit mode. */
	private void setupFastBarButtons() {
		if (isFastBarEdit) {
			saveButton.setText(AppResources.Strings.__sct_edit);
			deleteButton.setText(AppResources.Strings.__sct_delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFastBarItem();
				}
			});
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			saveButton.setText(AppResources.Strings.__sct_create);
			deleteButton.setVisibility(View.GONE);
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFastBarSave();
			}
		});
	}

	/** Assigns sequential order values to all fast-bar items after insert or delete. */
	private void renumberFastBar() {
		for (int i = 0; i < CmapApplication.fastBarUserShortcuts.size(); i++) {
			CmapApplication.fastBarUserShortcuts.getItem(i).setItemOrder(i);
		}
	}

	/** Dispatches save to either edit-in-place or copy, depending on mode. */
	private void onFastBarSave() {
		if (isFastBarEdit) {
			CmapApplication.fastBarUserShortcuts.removeItem(item);
			addFastBarItem(item, false);
		} else {
			copyFastBarItem();
		}
	}

	/** Clones the current item and adds the clone to the fast-bar catalog. */
	private void copyFastBarItem() {
		try {
			Item copyItem = item.clone();
			if (copyItem != null) {
				addFastBarItem(copyItem, true);
			}
		} catch (Exception e) {
			Log.e("SCU", "Copy Field", e);
		}
	}

	/** Removes the current item from the fast-bar catalog and closes the dialog. */
	private void deleteFastBarItem() {
		CmapApplication.fastBarUserShortcuts.removeItem(item);
		renumberFastBar();
		dismissDialog();
	}

	/** Routes to launcher or fast-bar apply based on the selected radio button. */
	private void applySelection() {
		if (launcherRadio.isChecked()) {
			applyLauncher();
		} else if (fastBarRadio.isChecked()) {
			applyFastBar();
		}
	}

	/** Invalidates the cached launcher catalog and refreshes the dashboard pager. */
	private void applyLauncher() {
		// This is cleared before refreshPager runs, so the refresh cannot see the earlier value.
		CmapApplication.launcherCatalog = null;
		CmapApplication.launcherShortcutsChanged = true;

		if (fragment instanceof DashboardFragment) {
			((DashboardFragment) fragment).refreshPager();
		}

		runAction(0);
	}

	/** Reloads the fast-bar catalog and relaunches the content panel. */
	private void applyFastBar() {
		CmapApplication.fastBarCatalog = null;
		catalogHelper.loadFastBarCatalog();
		launchSculiste();
	}

	/** Clears the sculiste panel and reloads it with the fast-bar content. */
	private void launchSculiste() {
		// The context must be an Activity that holds the sculiste view. Otherwise the cast or
		// removeAllViews throws.
		RelativeLayout sculiste = (RelativeLayout) ((Activity) context)
				.findViewById(AppResources.ViewIds.sculiste);
		sculiste.removeAllViews();

		CmapApplication.fastBarShortcutsChanged = true;

		// These are set before the loader runs, and the catalog is stored only after the panel has
		// been rebuilt.
		CmapApplication.fastBarScrollTargetSuffix = item.getURLSuffix();
		FooterLoader loader = new FooterLoader(context, fragment, helper, catalogHelper, dataStore,
				sculiste);
		loader.run();

		runAction(1);
	}

	/** Dismisses the dialog and commits the selected action. */
	public void dismissDialog() {
		// The selection is applied only after the inner dialog is dismissed. Any exception from
		// either step is swallowed, so callers see no failure.
		try {
			this.dialog.dismiss();
			applySelection();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the dialog unless the context is missing or the host activity is finishing.
	 */
	@Override
	public void show() {
		try {
			// Nothing is shown for a missing or finishing activity. Only the inner AlertDialog is
			// displayed, not this Dialog itself.
			if (context == null || ((Activity) context).isFinishing()) {
				return;
			}
			this.dialog.show();
			TitleBarStyler.styleDialog(context, dialog, true, true);
		} catch (Exception e) {
		}
	}
}
