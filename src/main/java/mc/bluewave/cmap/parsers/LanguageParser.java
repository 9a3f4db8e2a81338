/*
 * Loads the selectable languages from an XML asset into the shared CmapApplication.languages and
 * keeps the current language pointing into that list. The constructor does all the work: it parses
 * the document, turns each CultureCode element into a Language, stores the list through AppPrefs
 * and then calls applySelectedLanguage with the current code. applySelectedLanguage can also be
 * called on its own to switch language by CCO_ID.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.models.Language;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LanguageParser {
    private Context context;

    public LanguageParser(Context context, AppPrefs listener, String catalogURL) {
        try {
            this.context = new WeakReference<>(context).get();
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // external entities are never resolved
            dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc;
            try (InputStream inStreamDoc = AppUtils.openAssetStream(catalogURL)) {
                doc = dBuilder.parse(inStreamDoc);
            }
            doc.getDocumentElement().normalize();
            NodeList nodeListDoc = doc.getDocumentElement().getElementsByTagName("CultureCode");
            // The list is created once and afterwards cleared in place, so every holder of that
            // same list object sees the new entries.
            if (CmapApplication.languages == null)
                CmapApplication.languages = new ArrayList<Language>();
            else CmapApplication.languages.clear();
            for (int i = 0; i < nodeListDoc.getLength(); i++) {
                Node node = nodeListDoc.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                    addLanguage((Element) nodeListDoc.item(i));
            }
            // Reached only after every element was added; an exception earlier skips storing and
            // reselecting.
            listener.storeLanguages();
            // Reapplies the current code so that currentLanguage refers to an entry of the new list.
            applySelectedLanguage(this.context, listener, CmapApplication.currentLanguage.getCCO_ID());

        } catch (Throwable throwable) {
            // Any failure, a null currentLanguage included, is reported and logged, and the
            // constructor then returns normally.
            CmapApplication.reportCrash(throwable, CrashReport.Priority.NORMAL);
            AppUtils.logInfo("[Language List Parser]", "Error -->" + throwable.getMessage());
        }
    }

    private static LN_Key findLanguageByCode(final String selectedCode) {
        // Fallback used when no entry has the code; the match is exact and case-sensitive, and the
        // fallback is a new key rather than a list entry.
        LN_Key key = new LN_Key("EN", "en-gb");
        for (int j = 0; j < CmapApplication.languages.size(); j++) {
            LN_Key aKey = CmapApplication.languages.get(j).getLN_Key();
            if (aKey.getCCO_ID().equals(selectedCode)) {
                key = aKey;
                break;
            }
        }
        return key;
    }

    public static void applySelectedLanguage(Context context, AppPrefs listener, String selectedCode) {
        listener.getLanguages();
        // Leaves currentLanguage and the stored language unchanged when no languages are loaded.
        if (!AppUtils.isListEmpty(CmapApplication.languages)) {
            CmapApplication.currentLanguage = findLanguageByCode(selectedCode);
            listener.storeLanguage();
            listener.refreshUserLanguage();
        }
    }

    private void addLanguage(Element lang) {
        Language cmapLang = new Language();
        // A missing attribute gives an empty string from getAttribute, so these fields are never
        // null.
        cmapLang.getLN_Key().setCCO_ID(lang.getAttribute("CCO_ID"));
        cmapLang.getLN_Key().setID(lang.getAttribute("LAN_ID"));
        cmapLang.getLN_Key().setCCO_FlagIcon(lang.getAttribute("CCO_FlagIcon"));
        cmapLang.setLN_Label(lang.getAttribute("CCO_Label"));
        CmapApplication.languages.add(cmapLang);
    }
}
