/*
 * Mutable holder for three strings: an operator name, a URL and a slogan name. They are set by
 * either constructor and can be replaced later through the setters. None of the values is checked,
 * so null or empty strings are stored as given.
 */
package com.zalvetia.sdk.tool;

public class OperatorInfoBean {

    private String operatorName;
    private String operatorUrl;
    private String operatorSloganName;

    /**
     * Leaves operatorSloganName null, so getOperatorSloganName returns null until
     * setOperatorSloganName is called.
     */
    public OperatorInfoBean(String operatorName, String operatorUrl) {
        this.operatorName = operatorName;
        this.operatorUrl = operatorUrl;
    }

    public OperatorInfoBean(String operatorName, String operatorUrl, String operatorSloganName) {
        this.operatorName = operatorName;
        this.operatorUrl = operatorUrl;
        this.operatorSloganName = operatorSloganName;
    }


    public String getOperatorName() {
        return operatorName;
    }

    public String getOperatorSloganName() {
        return operatorSloganName;
    }

    public String getOperatorUrl() {
        return operatorUrl;
    }

    /**
     * Each setter overwrites its field in place, and no setter is synchronized.
     */
    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setOperatorSloganName(String operatorSloganName) {
        this.operatorSloganName = operatorSloganName;
    }

    public void setOperatorUrl(String operatorUrl) {
        this.operatorUrl = operatorUrl;
    }
}
