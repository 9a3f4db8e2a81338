package mc.bluewave.cmap.models;

import java.util.HashMap;

/**
 * An e-mail to hand to the mail app. The file list maps each attachment url to its file name; it
 * starts empty, never null.
 */
public class Email {
    private String[] mTo;
    private String[] mCc;
    private String[] mBcc;
    private String mSubject;
    private String mBody;
    private HashMap<String, String> mFileList = new HashMap<String, String>();

    public Email() {
    }

    public Email(String[] to) {
        mTo = to;
    }

    public String[] getmBcc() {
        return mBcc;
    }

    public String getmBody() {
        return mBody;
    }

    public String[] getmCc() {
        return mCc;
    }

    public HashMap<String, String> getmFileList() {
        return mFileList;
    }

    public String getmSubject() {
        return mSubject;
    }

    public String[] getmTo() {
        return mTo;
    }

    public void setmBcc(String[] mBcc) {
        this.mBcc = mBcc;
    }

    public void setmBody(String mBody) {
        this.mBody = mBody;
    }

    public void setmCc(String[] mCc) {
        this.mCc = mCc;
    }

    public void setmFileList(HashMap<String, String> mFileList) {
        this.mFileList = mFileList;
    }

    public void setmSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    public void setmTo(String[] mTo) {
        this.mTo = mTo;
    }
}
