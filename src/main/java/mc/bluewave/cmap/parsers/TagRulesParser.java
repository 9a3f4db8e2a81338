/*
 * Reloads the current user's item tags from a tag rules XML document and saves the user. After
 * state.getUser(), nothing happens unless CmapApplication.currentUser is set. The existing tag
 * rules are cleared, each Tag element adds or removes one tag code, and storeUser persists the
 * result. A parse failure is reported as a crash and skips storeUser, leaving the tags cleared or
 * partly applied in memory.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TagRulesParser
{

	public TagRulesParser(Context ctx, AppPrefs state, String urltagrules)
	{
		
		
		try
		{
			context = new WeakReference<Context>(ctx).get();
									
			state.getUser();

			if (CmapApplication.currentUser != null)
			{
				CmapApplication.currentUser._ClearTagRules();
				
								
				InputStream stream = AppUtils.openAssetStream(urltagrules);
				try
				{
		
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();				        
					
				XMLReader xr = sp.getXMLReader();	
				
				// external entities are never resolved
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				TagRulesHandler handler = new TagRulesHandler(); 
				
				xr.setContentHandler(handler);
					
				xr.parse(new InputSource(stream));
				}
				finally
				{
					if (stream != null)
						stream.close();
				}
	
				// Reached only after the whole document has parsed, so this call stores the user
				// only with a complete rule set.
				state.storeUser();
			}
		}
		catch (Throwable e) 
		{
			CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);				
						
			AppUtils.logInfo("[Tag-Rules Parser]", "Error -->" + e.getMessage());			
		}
	}
	
	
	class TagRulesHandler extends DefaultHandler
	{
		
		/**
		 * A Value accepted by isFalse removes the code and any other value adds it. Tags are
		 * applied in document order, so a later Tag for the same code overrides an earlier one.
		 */
		private void applyTagRule(Attributes atts)
		{
			String code = atts.getValue("Code");
			String value = atts.getValue("Value");
			
			if (AppUtils.isFalse(value))
			{
				CmapApplication.currentUser.removeItemTag(code);
			}
			else
			{
				CmapApplication.currentUser.addItemTag(code);
			}
			
		}
		
		@Override
		public void endDocument() throws SAXException
		{
			
			
		}

		@Override
		public void startDocument() throws SAXException
		{
			
		}

		@Override
		public void startElement(String uri, 
								String localName,
								String qName, 
								Attributes atts) 
								throws SAXException
		{
			
			// Tag elements match by qName ignoring case; all other elements are ignored.
			if (qName.equalsIgnoreCase("Tag"))
				applyTagRule(atts);
				
			super.startElement(uri, localName, qName, atts);
		}
		
	}

	private Context context;
	
}
