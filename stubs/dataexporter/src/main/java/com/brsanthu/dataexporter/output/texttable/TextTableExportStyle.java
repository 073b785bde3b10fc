package com.brsanthu.dataexporter.output.texttable;

/**
 * The characters of a text table: the intersections and fills of the top border, of the line between the header and
 * the rows ("top down") and of the bottom border, and the dividers between the cells of the header ("top") and of the
 * rows ("center"). For each there is a left and a right one (the table edges), a left-right and a right-left one
 * (after the first column and before the last one) and a center one (between the other columns).
 */
public class TextTableExportStyle {

    private String mTopLeftIntersection;

    private String mTopLeftRightIntersection;

    private String mTopCenterIntersection;

    private String mTopRightLeftIntersection;

    private String mTopRightIntersection;

    private String mTopDownLeftIntersection;

    private String mTopDownLeftRightIntersection;

    private String mTopDownCenterIntersection;

    private String mTopDownRightLeftIntersection;

    private String mTopDownRightIntersection;

    private String mBottomLeftIntersection;

    private String mBottomLeftRightIntersection;

    private String mBottomCenterIntersection;

    private String mBottomRightLeftIntersection;

    private String mBottomRightIntersection;

    private String mTopBorder;

    private String mTopDownBorder;

    private String mBottomBorder;

    private String mTopLeftDivider;

    private String mTopLeftRightDivider;

    private String mTopCenterDivider;

    private String mTopRightLeftDivider;

    private String mTopRightDivider;

    private String mCenterLeftDivider;

    private String mCenterLeftRightDivider;

    private String mCenterCenterDivider;

    private String mCenterRightLeftDivider;

    private String mCenterRightDivider;

    /**
     * Creates a style where every intersection is the given one, every divider the given one, the top and top-down
     * borders are filled with the given border and the bottom border with the given bottom border.
     */
    public TextTableExportStyle(final String theIntersection, final String theBorder, final String theBottomBorder,
                                final String theDivider) {
        mTopLeftIntersection = theIntersection;
        mTopLeftRightIntersection = theIntersection;
        mTopCenterIntersection = theIntersection;
        mTopRightLeftIntersection = theIntersection;
        mTopRightIntersection = theIntersection;
        mTopDownLeftIntersection = theIntersection;
        mTopDownLeftRightIntersection = theIntersection;
        mTopDownCenterIntersection = theIntersection;
        mTopDownRightLeftIntersection = theIntersection;
        mTopDownRightIntersection = theIntersection;
        mBottomLeftIntersection = theIntersection;
        mBottomLeftRightIntersection = theIntersection;
        mBottomCenterIntersection = theIntersection;
        mBottomRightLeftIntersection = theIntersection;
        mBottomRightIntersection = theIntersection;
        mTopBorder = theBorder;
        mTopDownBorder = theBorder;
        mBottomBorder = theBottomBorder;
        mTopLeftDivider = theDivider;
        mTopLeftRightDivider = theDivider;
        mTopCenterDivider = theDivider;
        mTopRightLeftDivider = theDivider;
        mTopRightDivider = theDivider;
        mCenterLeftDivider = theDivider;
        mCenterLeftRightDivider = theDivider;
        mCenterCenterDivider = theDivider;
        mCenterRightLeftDivider = theDivider;
        mCenterRightDivider = theDivider;
    }

    public String getTopLeftIntersection() {
        return mTopLeftIntersection;
    }

    public void setTopLeftIntersection(final String theValue) {
        mTopLeftIntersection = theValue;
    }

    public String getTopLeftRightIntersection() {
        return mTopLeftRightIntersection;
    }

    public void setTopLeftRightIntersection(final String theValue) {
        mTopLeftRightIntersection = theValue;
    }

    public String getTopCenterIntersection() {
        return mTopCenterIntersection;
    }

    public void setTopCenterIntersection(final String theValue) {
        mTopCenterIntersection = theValue;
    }

    public String getTopRightLeftIntersection() {
        return mTopRightLeftIntersection;
    }

    public void setTopRightLeftIntersection(final String theValue) {
        mTopRightLeftIntersection = theValue;
    }

    public String getTopRightIntersection() {
        return mTopRightIntersection;
    }

    public void setTopRightIntersection(final String theValue) {
        mTopRightIntersection = theValue;
    }

    public String getTopDownLeftIntersection() {
        return mTopDownLeftIntersection;
    }

    public void setTopDownLeftIntersection(final String theValue) {
        mTopDownLeftIntersection = theValue;
    }

    public String getTopDownLeftRightIntersection() {
        return mTopDownLeftRightIntersection;
    }

    public void setTopDownLeftRightIntersection(final String theValue) {
        mTopDownLeftRightIntersection = theValue;
    }

    public String getTopDownCenterIntersection() {
        return mTopDownCenterIntersection;
    }

    public void setTopDownCenterIntersection(final String theValue) {
        mTopDownCenterIntersection = theValue;
    }

    public String getTopDownRightLeftIntersection() {
        return mTopDownRightLeftIntersection;
    }

    public void setTopDownRightLeftIntersection(final String theValue) {
        mTopDownRightLeftIntersection = theValue;
    }

    public String getTopDownRightIntersection() {
        return mTopDownRightIntersection;
    }

    public void setTopDownRightIntersection(final String theValue) {
        mTopDownRightIntersection = theValue;
    }

    public String getBottomLeftIntersection() {
        return mBottomLeftIntersection;
    }

    public void setBottomLeftIntersection(final String theValue) {
        mBottomLeftIntersection = theValue;
    }

    public String getBottomLeftRightIntersection() {
        return mBottomLeftRightIntersection;
    }

    public void setBottomLeftRightIntersection(final String theValue) {
        mBottomLeftRightIntersection = theValue;
    }

    public String getBottomCenterIntersection() {
        return mBottomCenterIntersection;
    }

    public void setBottomCenterIntersection(final String theValue) {
        mBottomCenterIntersection = theValue;
    }

    public String getBottomRightLeftIntersection() {
        return mBottomRightLeftIntersection;
    }

    public void setBottomRightLeftIntersection(final String theValue) {
        mBottomRightLeftIntersection = theValue;
    }

    public String getBottomRightIntersection() {
        return mBottomRightIntersection;
    }

    public void setBottomRightIntersection(final String theValue) {
        mBottomRightIntersection = theValue;
    }

    public String getTopBorder() {
        return mTopBorder;
    }

    public void setTopBorder(final String theValue) {
        mTopBorder = theValue;
    }

    public String getTopDownBorder() {
        return mTopDownBorder;
    }

    public void setTopDownBorder(final String theValue) {
        mTopDownBorder = theValue;
    }

    public String getBottomBorder() {
        return mBottomBorder;
    }

    public void setBottomBorder(final String theValue) {
        mBottomBorder = theValue;
    }

    public String getTopLeftDivider() {
        return mTopLeftDivider;
    }

    public void setTopLeftDivider(final String theValue) {
        mTopLeftDivider = theValue;
    }

    public String getTopLeftRightDivider() {
        return mTopLeftRightDivider;
    }

    public void setTopLeftRightDivider(final String theValue) {
        mTopLeftRightDivider = theValue;
    }

    public String getTopCenterDivider() {
        return mTopCenterDivider;
    }

    public void setTopCenterDivider(final String theValue) {
        mTopCenterDivider = theValue;
    }

    public String getTopRightLeftDivider() {
        return mTopRightLeftDivider;
    }

    public void setTopRightLeftDivider(final String theValue) {
        mTopRightLeftDivider = theValue;
    }

    public String getTopRightDivider() {
        return mTopRightDivider;
    }

    public void setTopRightDivider(final String theValue) {
        mTopRightDivider = theValue;
    }

    public String getCenterLeftDivider() {
        return mCenterLeftDivider;
    }

    public void setCenterLeftDivider(final String theValue) {
        mCenterLeftDivider = theValue;
    }

    public String getCenterLeftRightDivider() {
        return mCenterLeftRightDivider;
    }

    public void setCenterLeftRightDivider(final String theValue) {
        mCenterLeftRightDivider = theValue;
    }

    public String getCenterCenterDivider() {
        return mCenterCenterDivider;
    }

    public void setCenterCenterDivider(final String theValue) {
        mCenterCenterDivider = theValue;
    }

    public String getCenterRightLeftDivider() {
        return mCenterRightLeftDivider;
    }

    public void setCenterRightLeftDivider(final String theValue) {
        mCenterRightLeftDivider = theValue;
    }

    public String getCenterRightDivider() {
        return mCenterRightDivider;
    }

    public void setCenterRightDivider(final String theValue) {
        mCenterRightDivider = theValue;
    }
}
