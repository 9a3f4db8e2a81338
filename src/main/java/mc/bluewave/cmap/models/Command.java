/*
 * Holds one command's label, URL, URL suffix, query string, posted files and email, plus public
 * flags. The flags record which device values (phone number, location, device settings) the
 * command needs. shouldWaitForDeviceParams combines two of those flags. Errors are kept in two
 * forms, a message string and a Throwable, and err() reports the Throwable's message first.
 */
package mc.bluewave.cmap.models;

import java.util.ArrayList;

public class Command {

    private String Label;
    private String URLSuffix;
    private String Url;
    public int Max;
    public boolean hasDeviceSettingsParameter = false;
    public boolean hasPhoneNumberParameter = false;
    public boolean confirmPhoneNumber = false;
    public String mPhoneNumber;
    public String mPhoneToCall;
    public boolean hasLocationParameter = false;
    private ArrayList<MultipartFileEntity> Post_Files;
    private boolean hasEmailAttachement = false;
    private Email mEmail;
    /**
     * Starts as "" rather than null, so getQueryString never returns null unless null is set.
     */
    private String mQueryString = "";
    public int File_Num = 0;
    private String err;
    /****
     *
     *  Constructors
     *
     *
     ****/
    public Command(){

    }
    /**
     * Only this constructor creates the Post_Files list. After the no-argument constructor,
     * getPost_Files returns null until setPost_Files is called.
     */
    public Command(String Label){
        setLabel(Label);
        setPost_Files(new ArrayList<MultipartFileEntity>());
    }

    /**
     * When exp is set, its message wins even if err(String) was called later. That message can
     * itself be null.
     */
    public String err(){
        if(exp!=null)
            return exp.getMessage();
        else
            return err;
    }

    public void err(String value){
        this.err = value;
    }

    public void exception(Throwable exp){
        this.exp = exp;
    }
    /**
     * Defaults to 0 until setDefault_View is called.
     */
    private int Default_View =  0;
    private Item item;

    public Throwable exp;

    public int getDefault_View() {
        return Default_View;
    }
    public Item getItem() {
        return item;
    }
    public String getLabel() {
        return Label;
    }

    public ArrayList<MultipartFileEntity> getPost_Files() {
        return Post_Files;
    }

    public String getQueryString() {
        return mQueryString;
    }
    public String getURLSuffix() {
        return URLSuffix;
    }

    public String getUrl() {
        return Url;
    }

    public Email getmEmail() {
        return mEmail;
    }
    public boolean hasEmailAttachement() {
        return hasEmailAttachement;
    }
    public void setDefault_View(int default_View) {
        Default_View = default_View;
    }

    public void setHasEmailAttachement(boolean hasEmailAttachement) {
        this.hasEmailAttachement = hasEmailAttachement;
    }
    public void setItem(Item item) {
        this.item = item;
    }
    public void setLabel(String label) {
        Label = label;
    }

    public void setPost_Files(ArrayList<MultipartFileEntity> post_Files) {
        Post_Files = post_Files;
    }
    public void setQueryString(String queryString) {
        this.mQueryString = queryString;
    }

    public void setURLSuffix(String URLSuffix) {
        this.URLSuffix = URLSuffix;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public void setmEmail(Email mEmail) {
        this.mEmail = mEmail;
    }

    /**
     * True when a phone number or a location must be collected first. hasDeviceSettingsParameter
     * and confirmPhoneNumber do not affect the result.
     */
    public boolean shouldWaitForDeviceParams(){
        return this.hasPhoneNumberParameter || this.hasLocationParameter;
    }
}
