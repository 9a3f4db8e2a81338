/*
 * Parses a server error XML document read through AppUtils.openAssetStream and, when the document
 * carries a description, shows it in an ErrorDialog. The constructor does all the work in order.
 * SAX parsing fills code, source, description and title through ErrorXmlHandler, applyDescription
 * copies description into status, buildMessage composes details, and a non-empty status triggers
 * showErrorDialog. Any failure sets status to "CONN_KO" and reports a high-priority crash without
 * showing a dialog.
 */
package mc.bluewave.cmap.parsers;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.Splash;
import mc.bluewave.cmap.activities.UserAccount_Activity;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.ErrorDialog;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ServerErrorParser
{
	public ServerErrorParser(Context ctx, AppPrefs state, String sourceUrl)
	{	
		try
		{
			context = new WeakReference<Context>(ctx).get();
			this.state = state;	
			
			this.sourceUrl = sourceUrl;
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();				       

	        XMLReader xr = sp.getXMLReader();	
	        
	        // external entities are never resolved
	        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        
	        ErrorXmlHandler handler = new ErrorXmlHandler();
	        
	        xr.setContentHandler(handler);
	        // The try-with-resources block closes the asset stream once parsing ends or throws,
	        // before any message is built.
	        try (InputStream stream = AppUtils.openAssetStream(sourceUrl))
	        {
	        	xr.parse(new InputSource(stream));
	        }
	        	        
	        // Must run before the status check below, since status starts empty and is only filled
	        // from description.
	        applyDescription();
	        
	        buildMessage();

	        if (!getStatus().equalsIgnoreCase(""))
	        	showErrorDialog();
		}
		catch (Throwable e) 
		{
			status = "CONN_KO";
			
			CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);	
			
			AppUtils.logInfo("[Server-Err Parser]", "Error -->" + e.getMessage());
		}
	}
	
	/**
	 * Only an Activity context can host the dialog; other contexts get nothing. The dialog is
	 * always stored in pendingErrorDialog. For UserAccount_Activity and Splash it stays there
	 * unshown. For every other activity it is shown and the field is cleared. Failures inside the
	 * runnable are discarded.
	 */
	private void showErrorDialog()
	{
		if (context != null && (context instanceof Activity))
		{			
			AppUtils.runOnUiThread(new Runnable() 
			{					
				@Override
				public void run() 
				{
					try
					{
						CmapApplication.pendingErrorDialog = new ErrorDialog(context, state, sourceUrl, getTitle(), getStatus(), getDetails());
						
						if (!(context instanceof UserAccount_Activity) && !(context instanceof Splash))
						{
							CmapApplication.pendingErrorDialog.show();
							
							CmapApplication.pendingErrorDialog = null;
						}
					}
					catch (Throwable e) 
					{						
					}				
				}
			}, 
			(Activity)context);
		}
	}
    
    /**
     * Tracks which of the Code, Source, Description and Title elements is open, using one flag
     * each; names are compared by localName, case-sensitively. When flags overlap through nesting,
     * text goes to the first match in the order Code, Source, Description, Title.
     */
    class ErrorXmlHandler extends DefaultHandler
	{    	                     		
		private boolean inCode, inSource, inDescription, inTitle;
	
		@Override											
        public void characters(char buffer[], int start, int length)		
        { 
			// Every call appends to the field, since an element's text may arrive in several
			// characters() calls. Code is trimmed; the other fields keep their whitespace.
			String tagData = new String(buffer, start, length);
			
			if (inCode)
				code = (code + tagData).trim();
			else if (inSource)
				source += tagData;
			else if (inDescription)
				description += tagData;
			else if(inTitle)
				setTitle(title + tagData);
		}
		
        @Override
        public void endElement(String uri, String localName, String name) throws SAXException 
        { 
        	if (localName.equals("Code"))
        		inCode = false;
        	else if (localName.equals("Source"))
        		inSource = false;
        	else if (localName.equals("Description"))
        		inDescription = false;
        	else if(localName.equals("Title"))
        		inTitle = false; 
		}
       
        @Override
        public void startElement(
            String namespaceURI, 
            String localName,
            String qName, 
            Attributes atts) throws SAXException 
            {    
        				
				if (localName.equals("Code"))
					inCode = true;
        		else if (localName.equals("Source"))
        			inSource = true;
        		else if (localName.equals("Description"))
        			inDescription = true;
        		else if(localName.equals("Title"))
        			inTitle = true;
        		
        		
        	}
        
    }   
    
	/**
	 * The details text depends on which of code and description is non-empty. With code "500" and
	 * source "db": both non-empty gives "Code: 500\nSource: db", code alone gives "Code: 500",
	 * description alone gives "Source: db", and neither gives "". The description itself never
	 * enters details, since it is shown as the status.
	 */
	private void buildMessage()
    {
    	String errorMessage = "";
    	
    	//Build Details
        if (!code.equalsIgnoreCase("") && !description.equalsIgnoreCase(""))
        {
        	errorMessage = "Code: " + code + "\nSource: " + source;
        }
        else if (!code.equalsIgnoreCase(""))
        	errorMessage = "Code: " + code;
        else if (!description.equalsIgnoreCase(""))
        	errorMessage = "Source: " + source;
               
        setDetails(errorMessage);
    }	
    
    
    private void applyDescription()
	{
		//Build Status
    	setStatus(description.equalsIgnoreCase("") ? "" : description);   	
	}
    
	/**
	 * Every text field starts as "" so the handler can append to it and the empty checks never
	 * meet null.
	 */
	private String sourceUrl = "";		
	
	private String title = "";	
	
	private String status = "", details = "";	
	
	private String code = "", source = "", description = "";
	
	private Context context;
	
	private AppPrefs state;
	
	/**
	 * An empty title is replaced by the localized "L_Error_Title_Text" and cached, except for
	 * UserAccount_Activity contexts, which get "" back.
	 */
	public String getTitle() 
	{
		if(title.equals(""))
			if(!(context instanceof UserAccount_Activity))
				title = AppUtils.getLocalizedString(context, state, "L_Error_Title_Text");
		
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
