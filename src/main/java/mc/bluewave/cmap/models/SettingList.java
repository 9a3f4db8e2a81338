package mc.bluewave.cmap.models;

import java.util.ArrayList;

/**
 * The values the server offers for the user settings: currencies, date formats, volume and
 * distance units.
 */
public class SettingList {
    private ArrayList<String> currencyList;
    private ArrayList<String> dateFormatList;
    private ArrayList<String> volumeUnitList;
    private ArrayList<String> distanceUnitList;

    public ArrayList<String> getCurrencyList() {
        return currencyList;
    }

    public ArrayList<String> getDateFormatList() {
        return dateFormatList;
    }

    public ArrayList<String> getDistanceUnitList() {
        return distanceUnitList;
    }

    public ArrayList<String> getVolumeUnitList() {
        return volumeUnitList;
    }

    public void setCurrencyList(ArrayList<String> currencyList) {
        this.currencyList = currencyList;
    }

    public void setDateFormatList(ArrayList<String> dateFormatList) {
        this.dateFormatList = dateFormatList;
    }

    public void setDistanceUnitList(ArrayList<String> distanceUnitList) {
        this.distanceUnitList = distanceUnitList;
    }

    public void setVolumeUnitList(ArrayList<String> volumeUnitList) {
        this.volumeUnitList = volumeUnitList;
    }
}
