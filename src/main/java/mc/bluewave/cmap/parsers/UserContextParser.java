/*
 * Parses a user-context XML document with SAX into a fresh User in CmapApplication.currentUser,
 * persists it and sets application-wide flags for a changed data language, a different user or
 * changed tag rules. The constructor does all the work. It records the previous user id and CCO
 * id, keeps the previous user's tags and replaces the user. Then it parses and runs the post-parse
 * steps in a fixed order. The inner handler writes each recognised element's text into the new
 * user or into appConfig when its end tag arrives. Any Throwable reaching the constructor is
 * reported as a high-priority crash and logged, and the steps after it are skipped.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.SideMenuUpdater;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.models.User;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.SessionManager;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserContextParser
{
    private AppPrefs dataManager;
    private Context context;
    /**
     * Defaults of "" let the later case-insensitive comparisons run when there was no previous
     * user or CCO id.
     */
    private String ccoId = "";
    private String userId = "";
    /**
     * Stays null unless the previous user had tags; it holds that user's tags for comparison after
     * the user is replaced.
     */
    private ArrayList<String> tags;

    public UserContextParser(Context context, AppPrefs dataManager, String xmlData)
    {
        try
        {
            this.context = new WeakReference<Context>(context).get();
            this.dataManager = dataManager;
            dataManager.getUser();

            // Read before mergeUserTags replaces currentUser, so this is the previous user's id.
            if (CmapApplication.currentUser != null)
                this.userId = CmapApplication.currentUser.getUserId();

            if (CmapApplication.currentLanguage.getCCO_ID() != null)
                this.ccoId = CmapApplication.currentLanguage.getCCO_ID();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            javax.xml.parsers.SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            UserContextHandler userContextHandler = new UserContextHandler();
            xr.setContentHandler(userContextHandler);

            // Every external entity the document refers to is read as empty input, so the parser
            // fetches no outside content.
            xr.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // External entities resolve to nothing
                    return new InputSource(new StringReader(""));
                }
            });

            // Must run before the parse, because the handler writes straight into currentUser and
            // its language; for example userProductLang calls getLanguage().setID, which needs the
            // fresh LN_Key set there.
            mergeUserTags();

            xr.parse(new InputSource(AppUtils.openAssetStream(xmlData)));

            // Order matters here. The language and user are stored before checkUserChanged
            // compares ids, and checkUserChanged must precede refreshTagRules, which returns early
            // when userSwitched is set.
            applyUserLanguage();

            applyDisplayRefresh();

            checkUserChanged();

            refreshTagRules();

            syncUserName();
        }
        catch (Throwable caught)
        {
            // Reaching here skips whichever of the steps above had not yet run.
            CmapApplication.reportCrash(caught, CrashReport.Priority.HIGH);

            String message = "Error -->" + caught.getMessage();
            AppUtils.logError("[User-Context Parser]", message);
        }
    }

    private void applyDisplayRefresh()
    {
        // Cookies are cleared for an anonymous session or an external login.
        if ((SessionManager.isAnonymousSession()) || (CmapApplication.isExternalLogin))
            this.dataManager.clearCookies();
    }

    private void flagCcoChange(String id)
    {
        // Only ever turns the flag on. For example, previous ccoId "EN" and parsed "en" leave it
        // unchanged because the comparison ignores case, while "FR" sets it.
        if ((! CmapApplication.contextChanged) && (! this.ccoId.equalsIgnoreCase(id)))
            CmapApplication.contextChanged = true;
    }

    private void mergeUserTags()
    {
        // The previous tags are copied into a new list before the user object is replaced, so
        // refreshTagRules compares against them and not against the new user's tags.
        if ((CmapApplication.currentUser != null) && (CmapApplication.currentUser._HasTags()))
        {
            this.tags = new ArrayList();
            this.tags.addAll(CmapApplication.currentUser.Tags());
        }

        // Every parse starts from an empty User; fields whose elements are missing from the XML
        // keep whatever a new User holds.
        CmapApplication.currentUser = new User();
        CmapApplication.currentUser.setLanguage(new LN_Key());
    }

    private void refreshTagRules()
    {
        try
        {
            // When a different user was detected, the tag-rule comparison is skipped.
            if (CmapApplication.userSwitched)
                return;

            // If the new user's tag rules differ from the saved tags, the flag is set, bitmaps are
            // cleared, the web cache is stored with false and a fresh start intent is kept as
            // pendingIntent. Otherwise the side-menu user item is refreshed, but only when the
            // side menu shows the user, is ready and both its views exist.
            if (CmapApplication.currentUser._UserTagRuleChanged(this.tags))
            {
                CmapApplication.tagRulesChanged = true;

                AppUtils.clearBitmapCache();

                this.dataManager.storeWebCache(false);

                CmapApplication.pendingIntent = AppUtils.getStartIntent(this.context, this.dataManager, new CatalogStore(this.context));
            }
            else if ((CmapApplication.appConfig.isSideMenuDisplayUser()) && (CmapApplication.sideMenuReady) && (CmapApplication.actionsContentView != null) && (CmapApplication.sideMenuButton != null))
                SideMenuUpdater.updateUserItem(this.context, this.dataManager, true, false);
        }
        catch (Exception caught)
        {
        }
    }

    /**
     * currentLanguage is replaced only when the parsed user has a language. The user, name, credentials and
     * config are stored either way.
     */
    private void applyUserLanguage()
    {
        if (CmapApplication.currentUser.getLanguage() != null)
        {
            CmapApplication.currentLanguage = CmapApplication.currentUser.getLanguage();

            this.dataManager.storeLanguage();
        }

        this.dataManager.storeUser();

        CmapApplication.loginName = CmapApplication.currentUser.getUserName();
        this.dataManager.storeCredentials();
        this.dataManager.storeConfig();
    }

    private void checkUserChanged()
    {
        try
        {
            // Case-insensitive id comparison. Previous "" against a parsed "u1" counts as a
            // switch. A null parsed id also counts, because equalsIgnoreCase(null) is false. If
            // contextChanged was already set, for example by a CCO change, userSwitched is set
            // false even when the ids differ.
            if ((! CmapApplication.contextChanged) && (! this.userId.equalsIgnoreCase(CmapApplication.currentUser.getUserId())))
            {
                CmapApplication.contextChanged = true;
                CmapApplication.userSwitched = true;
                CmapApplication.userDataSynced = false;
            }
            else
            {
                CmapApplication.userSwitched = false;
            }
        }
        catch (Exception caught)
        {
        }
    }

    private void syncUserName()
    {
        try
        {
            // The get-started document is added only for a non-null, non-empty user name.
            if (! AppUtils.isNullOrEmpty(CmapApplication.currentUser.getUserName()))
                AppUtils.addGetStartedDocument(this.dataManager, CmapApplication.currentUser.getUserName());
        }
        catch (Exception caught)
        {
        }
    }

    /**
     * Each flag is set by its start tag and cleared at the end tag, which stores the element's
     * whole text (characters() may deliver it in several chunks). The first set flag in the
     * else-if chain wins.
     */
    private class UserContextHandler
    extends DefaultHandler
    {
        /**
         * Each flag marks that the text being collected belongs to the element of the same kind;
         * at most one is set by a given start tag.
         */
        boolean inUserId = false;
        boolean inFullName = false;
        boolean inUserName = false;
        boolean inProductLang = false;
        boolean inDataLang = false;
        boolean inDistanceUnit = false;
        boolean inVolumeUnit = false;
        boolean inDateFormat = false;
        boolean inDecimalSeparator = false;
        boolean inGroupingSeparator = false;
        boolean inDataSeparator = false;
        boolean inCurrency = false;
        boolean inFormTokenName = false;
        boolean inFormTokenValue = false;
        boolean inRight = false;
        boolean inMobilityStartMode = false;
        boolean inPictureData = false;
        private final StringBuilder text = new StringBuilder();

        private UserContextHandler() {}

        @Override
        public void startDocument()
        {
        }

        @Override
        public void endDocument()
        {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
        {
            // The buffer is reset at every start tag, so an end tag sees only the text since the
            // latest start. For <userName>bob</userName>: reset, append "bob", and endElement
            // stores "bob".
            this.text.setLength(0);
            // Element names are matched on qName ignoring case, and any element not listed only
            // resets the buffer.
            if (qName.equalsIgnoreCase("userUID"))
            {
                this.inUserId = true;
            }
            else if (qName.equalsIgnoreCase("userFullName"))
            {
                this.inFullName = true;
            }
            else if (qName.equalsIgnoreCase("userName"))
            {
                this.inUserName = true;
            }
            else if (qName.equalsIgnoreCase("userProductLang"))
            {
                this.inProductLang = true;
            }
            else if (qName.equalsIgnoreCase("userDataLang"))
            {
                this.inDataLang = true;
            }
            else if (qName.equalsIgnoreCase("UserDistantUnit"))
            {
                this.inDistanceUnit = true;
            }
            else if (qName.equalsIgnoreCase("UserVolumeUnit"))
            {
                this.inVolumeUnit = true;
            }
            else if (qName.equalsIgnoreCase("UserTransfertDateFormat"))
            {
                this.inDateFormat = true;
            }
            else if (qName.equalsIgnoreCase("UserTransfertDecimalSeparator"))
            {
                this.inDecimalSeparator = true;
            }
            else if (qName.equalsIgnoreCase("UserTransfertGroupingSeparator"))
            {
                this.inGroupingSeparator = true;
            }
            else if (qName.equalsIgnoreCase("UserTransfertDataSeparator"))
            {
                this.inDataSeparator = true;
            }
            else if (qName.equalsIgnoreCase("UserCurrency"))
            {
                this.inCurrency = true;
            }
            else if (qName.equalsIgnoreCase("MobilityStartMode"))
            {
                this.inMobilityStartMode = true;
            }
            else if (qName.equalsIgnoreCase("Right"))
            {
                this.inRight = true;
            }
            else if (qName.equalsIgnoreCase("Tag"))
            {
                // Tag elements are handled from their attributes right away and set no flag.
                parseTag(atts);
            }
            else if (qName.equalsIgnoreCase("PictureData"))
            {
                this.inPictureData = true;
            }
            else if (qName.equalsIgnoreCase("FormTokenName"))
            {
                this.inFormTokenName = true;
            }
            else if (qName.equalsIgnoreCase("FormTokenValue"))
            {
                this.inFormTokenValue = true;
            }

            super.startElement(namespaceURI, localName, qName, atts);
        }

        private void parseTag(Attributes atts)
        {
            String code = atts.getValue("Code");

            // A Value that AppUtils.isFalse accepts removes the code from the user's item tags;
            // anything else adds it.
            if (AppUtils.isFalse(atts.getValue("Value")))
                CmapApplication.currentUser.removeItemTag(code);
            else
            CmapApplication.currentUser.addItemTag(code);
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            // The parser may split one element's text over several calls, so chunks are appended
            // rather than assigned.
            this.text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // The text is used as collected, untrimmed, so any whitespace inside the element
            // reaches the setters.
            String body = this.text.toString();

            // When no flag is set, as at the end tag of a containing element, nothing is stored.
            if (this.inUserId)
            {
                CmapApplication.currentUser.setUserId(body);
                this.inUserId = false;
            }
            else if (this.inFullName)
            {
                CmapApplication.currentUser.setUserFullName(body);
                this.inFullName = false;
            }
            else if (this.inUserName)
            {
                CmapApplication.currentUser.setUserName(body);
                this.inUserName = false;
            }
            else if (this.inProductLang)
            {
                CmapApplication.currentUser.getLanguage().setID(body);
                this.inProductLang = false;
            }
            else if (this.inDataLang)
            {
                // Compared with the CCO id captured before the parse, so contextChanged turns on
                // when the data language differs.
                UserContextParser.this.flagCcoChange(body);
                CmapApplication.currentUser.getLanguage().setCCO_ID(body);
                this.inDataLang = false;
            }
            else if (this.inDistanceUnit)
            {
                CmapApplication.currentUser.setDistanceUnit(body);
                this.inDistanceUnit = false;
            }
            else if (this.inVolumeUnit)
            {
                CmapApplication.currentUser.setVolumeUnit(body);
                this.inVolumeUnit = false;
            }
            else if (this.inDateFormat)
            {
                CmapApplication.currentUser.setDateFormat(body);
                this.inDateFormat = false;
            }
            else if (this.inDecimalSeparator)
            {
                CmapApplication.currentUser.setDecimalSeparator(body);
                this.inDecimalSeparator = false;
            }
            else if (this.inGroupingSeparator)
            {
                CmapApplication.currentUser.setGroupingSeparator(body);
                this.inGroupingSeparator = false;
            }
            else if (this.inDataSeparator)
            {
                CmapApplication.currentUser.setDataSeparator(body);
                this.inDataSeparator = false;
            }
            else if (this.inCurrency)
            {
                CmapApplication.currentUser.setCurrency(body);
                this.inCurrency = false;
            }
            else if (this.inMobilityStartMode)
            {
                CmapApplication.currentUser.setMobilityStartMode(body);
                this.inMobilityStartMode = false;
            }
            else if (this.inRight)
            {
                // Each Right element gets its own addRight call.
                CmapApplication.currentUser.addRight(body);
                this.inRight = false;
            }
            else if (this.inPictureData)
            {
                // The element text is passed on as it is, with no decoding here.
                CmapApplication.currentUser.setBase64_UserSideMenuIcon(body);
                this.inPictureData = false;
            }
            else if (this.inFormTokenName)
            {
                // The form-token values go into appConfig, not into the user.
                CmapApplication.appConfig.setFormTokenName(body);
                this.inFormTokenName = false;
            }
            else if (this.inFormTokenValue)
            {
                CmapApplication.appConfig.setFormTokenValue(body);
                this.inFormTokenValue = false;
            }
        }
    }
}
