/*
 * Holds one section's data (color, name, uuid, type and its SubsectionItem list) together with the
 * button, views and dialog that show it, plus its selection and loading state. Every member is a
 * plain getter or setter with no checks, so callers keep the fields consistent.
 */
package com.cyvarix.next;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SectionItem {
    private String color;
    private String name;
    private String uuid;
    private String type;
    
    /**
     * Starts empty rather than null; the getter returns the live list and the setter replaces the
     * reference, so changes a caller makes to the list show up here.
     */
    private ArrayList<SubsectionItem> subsections = new ArrayList<SubsectionItem>();
    
    /**
     * Null until a dialog is set.
     */
    private AlertDialog dialog = null;
    private Button subsection_button;
    private RelativeLayout section_view;
    private RelativeLayout twirly;
       
    /**
     * Boxed Boolean that starts false; setLoadingData also accepts null, after which
     * getLoadingData returns null.
     */
    private Boolean loading_data = false;
    /**
     * Null until a feed is chosen.
     */
    private String selected_subsection_feed = null;
    private boolean has_galleries = false;
    
    /**
     * Index into subsections; it defaults to 0, and the setter stores any value without checking
     * it against the list size.
     */
    private int selected_subsection = 0;

    public ArrayList<SubsectionItem> getSubsections() {
            return subsections;
    }

    public void setSubsections(ArrayList<SubsectionItem> subsections) {
            this.subsections = subsections;
    }

    public String getColor() {
            return color;
    }

    public void setColor(String color) {
            this.color = color;
    }

    public String getName() {
            return name;
    }

    public void setName(String name) {
            this.name = name;
    }

    public String getUuid() {
            return uuid;
    }

    public void setUuid(String uuid) {
            this.uuid = uuid;
    }

    public String getType() {
            return type;
    }

    public void setType(String type) {
            this.type = type;
    }

    public AlertDialog getSubsectionsDialog() {
            return dialog;
    }

    public void setSubsectionsDialog(AlertDialog dialog) {
            this.dialog = dialog;
    }

    public int getSelectedSubsection() {
            return selected_subsection;
    }

    public void setSelectedSubsection(int selected_subsection) {
            this.selected_subsection = selected_subsection;
    }

    public Button getSubsectionButton() {
            return subsection_button;
    }

    public void setSubsectionButton(Button subsection_button) {
            this.subsection_button = subsection_button;
    }

    public RelativeLayout getSectionView() {
            return section_view;
    }

    public void setSectionView(RelativeLayout section_view) {
            this.section_view = section_view;
    }

    public RelativeLayout getTwirly() {
            return twirly;
    }

    public void setTwirly(RelativeLayout twirly) {
            this.twirly = twirly;
    }

    public Boolean getLoadingData() {
            return loading_data;
    }

    public void setLoadingData(Boolean loading_data) {
            this.loading_data = loading_data;
    }

    public String getSelectedSubsectionFeed() {
            return selected_subsection_feed;
    }

    public void setSelectedSubsectionFeed(String selected_subsection_feed) {
            this.selected_subsection_feed = selected_subsection_feed;
    }
    
    public boolean hasGalleries() {
            return has_galleries;
    }

    public void setHasGalleries(boolean b) {
            this.has_galleries = b;
    }
}
