/*
 * Holds a user's profile as a Sugar ORM row and a JSON object. copyFields and equalsWithoutId
 * cover every field except the row id, so a profile read from JSON can be compared with the stored
 * one that findByUserId returns and copied into it. isAdministrator reads the int flag as a
 * boolean.
 */
package com.zenbelio.connact.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.orm.SugarRecord;

import java.util.List;

import nl.alradex.android.utils.ListUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

@JsonIgnoreProperties(value = {"sqlName", "tableFields"}, ignoreUnknown = true)
public class Profile extends SugarRecord<Profile> implements Model {
    @JsonSerialize
    private int userId;
    @JsonSerialize
    private int isAdministrator;
    @JsonSerialize
    private String headline;
    @JsonSerialize
    private String lastName;
    @JsonSerialize
    private String pictureUrl;
    @JsonSerialize
    private String firstName;
    @JsonSerialize
    private String publicProfileUrl;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getIsAdministrator() {
        return isAdministrator;
    }

    public void setIsAdministrator(int isAdministrator) {
        this.isAdministrator = isAdministrator;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public void setPublicProfileUrl(String publicProfileUrl) {
        this.publicProfileUrl = publicProfileUrl;
    }

    // Joins first and last name with a space and trims, so an empty part leaves no stray space:
    // "Ana" and "" give "Ana". A null part is concatenated as the text null.
    public String getFullName() {
        return (firstName + " " + lastName).trim();
    }

    // Compares every non-static, non-transient field by reflection except the one named id.
    public boolean equalsWithoutId(Profile o) {
        return EqualsBuilder.reflectionEquals(this, o, "id");
    }

    public void copyFields(Profile profileFrom) {
        setUserId(profileFrom.getUserId());
        setHeadline(profileFrom.getHeadline());
        setLastName(profileFrom.getLastName());
        setFirstName(profileFrom.getFirstName());
        setPictureUrl(profileFrom.getPictureUrl());
        setIsAdministrator(profileFrom.getIsAdministrator());
        setPublicProfileUrl(profileFrom.getPublicProfileUrl());
    }
    // Returns the first row with the given user_id, or null when there is none.
    public static Profile findByUserId(int userId) {
        List<Profile> storedProfiles = Profile.find(Profile.class, "user_id = ?", String.valueOf(userId));
        return ListUtils.isEmpty(storedProfiles) ? null : storedProfiles.get(0);
    }

    // Only the value 1 means administrator; 0, 2 or any other value gives false.
    public boolean isAdministrator() {
        return isAdministrator == 1;
    }
}
