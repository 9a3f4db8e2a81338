package mc.bluewave.cmap.models;

import java.util.ArrayList;

/**
 * One criterion of an SQL report form, as read by CriterionParser: its id, label, operator, order,
 * presentation type, the object it filters and the values offered for it.
 */
public class Criterion {
    private int IDCriterion;
    private String Label;
    private String Comments;
    private String Operator;
    private int Order;
    private int PresentationType;
    private int IDObject;
    private String ObjectType;
    private ArrayList<String> Data;

    public ArrayList<String> getData() {
        return Data;
    }

    public int getIDCriterion() {
        return IDCriterion;
    }

    public int getIDObject() {
        return IDObject;
    }

    public String getLabel() {
        return Label;
    }

    public String getObjectType() {
        return ObjectType;
    }

    public String getOperator() {
        return Operator;
    }

    public int getOrder() {
        return Order;
    }

    public int getPresentationType() {
        return PresentationType;
    }

    public void setComments(String comments) {
        Comments = comments;
    }

    public void setData(ArrayList<String> data) {
        Data = data;
    }

    public void setIDCriterion(int iDCriterion) {
        IDCriterion = iDCriterion;
    }

    public void setIDObject(int iDObject) {
        IDObject = iDObject;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public void setObjectType(String objectType) {
        ObjectType = objectType;
    }

    public void setOperator(String operator) {
        Operator = operator;
    }

    public void setOrder(int order) {
        Order = order;
    }

    public void setPresentationType(int presentationType) {
        PresentationType = presentationType;
    }
}
