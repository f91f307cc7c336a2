/*
 * Holds an event as a Sugar ORM row and a JSON object, with its start and end dates passed through
 * the project's own date serializer and deserializer. Besides plain accessors it answers two
 * questions: whether today falls inside the event's date range, judged by calendar day in the
 * device's default time zone, and whether a given location lies more than maxDistance metres from
 * the event's coordinates. copyFields keeps this record's eventId and rememberedPassword, and
 * equalsWithoutId ignores rememberedPassword and the row id, so a record fetched by findByEventId
 * can take new values without losing either.
 */
package com.zenbelio.connact.model;

import android.location.Location;

import com.zenbelio.connact.utils.JsonDateDeserializer;
import com.zenbelio.connact.utils.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.orm.SugarRecord;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.alradex.android.utils.ListUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

@JsonIgnoreProperties(value = {"sqlName", "tableFields"}, ignoreUnknown = true)
public class Event extends SugarRecord<Event> implements Model {
    @JsonSerialize
    public int eventId;
    @JsonSerialize
    public int fullVersion;
    @JsonSerialize
    public String name;
    @JsonSerialize
    public String description;
    @JsonSerialize
    public String image;
    @JsonSerialize
    public int isActive;
    @JsonSerialize
    public Double lat;
    @JsonSerialize
    public Double lng;
    @JsonSerialize
    public int maxDistance;
    @JsonSerialize
    public int numberOfSwipes;
    @JsonDeserialize(using = JsonDateDeserializer.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date startDate;
    @JsonDeserialize(using = JsonDateDeserializer.class)
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date endDate;
    @JsonSerialize
    public String webSite;
    @JsonSerialize
    public String password;
    @JsonSerialize
    public String commercialImage;
    @JsonSerialize
    public String commercialMessage;
    @JsonSerialize
    public int commercialSwipes;
    @JsonSerialize
    public String commercialTitle;
    @JsonSerialize
    public String rememberedPassword;

    @JsonSerialize
    public int getEventId() {
        return eventId;
    }

    @JsonSerialize
    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(int fullVersion) {
        this.fullVersion = fullVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public int getNumberOfSwipes() {
        return numberOfSwipes;
    }

    public void setNumberOfSwipes(int numberOfSwipes) {
        this.numberOfSwipes = numberOfSwipes;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getCommercialTitle() {
        return commercialTitle;
    }

    public void setCommercialTitle(String commercialTitle) {
        this.commercialTitle = commercialTitle;
    }

    public String getCommercialMessage() {
        return commercialMessage;
    }

    public void setCommercialMessage(String commercialMessage) {
        this.commercialMessage = commercialMessage;
    }

    public String getCommercialImage() {
        return commercialImage;
    }

    public void setCommercialImage(String commercialImage) {
        this.commercialImage = commercialImage;
    }

    public int getCommercialSwipes() {
        return commercialSwipes;
    }

    public void setCommercialSwipes(int commercialSwipes) {
        this.commercialSwipes = commercialSwipes;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRememberedPassword() {
        return rememberedPassword;
    }

    public void setRememberedPassword(String rememberedPassword) {
        this.rememberedPassword = rememberedPassword;
    }

    @JsonIgnore
    public boolean isEventStarted() {
        // check start date and end date
        // A missing start counts as 1 Jan 1900, so it never holds the event back.
        DateTime workStartDate = dateOnly(this.startDate, DateTime.forDateOnly(1900, 1, 1));
        // A missing end counts as 1 Jan 3000, so it never closes the event.
        DateTime workEndDate = dateOnly(this.endDate, DateTime.forDateOnly(3000, 1, 1));
        DateTime today = dateOnly(new Date(), null);
        // Both bounds are inclusive: start 10 March and end 12 March give true on the 10th, 11th
        // and 12th and false on the 13th.
        return !workStartDate.gt(today) && !workEndDate.lt(today);
    }

    // Distances are in metres, as Location.distanceBetween returns them.
    @JsonIgnore
    public boolean isToFarFromLocation(Location currentLocation) {
        boolean tooFar;
        // A maxDistance of zero or less turns the check off whatever the location, even a null
        // one.
        if (maxDistance <= 0) {
            // no check necessary
            tooFar = false;
        } else {
            if (currentLocation == null || getLat() == null || getLng() == null) {
                // if no locations are known, they must be too far away by definition
                tooFar = true;
            } else {
                // check maxdistance against distance between current location and event location
                float results[] = new float[1];
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), getLat(), getLng(), results);
                // Strictly greater, so with maxDistance 500 a distance of exactly 500 m is not too
                // far while 500.5 m is.
                tooFar = (results[0] > maxDistance);
            }
        }
        return tooFar;
    }

    // Cuts an instant down to its calendar day in the device's default time zone, so 00:10 and
    // 23:30 local time on one day compare equal; a null date yields defaultDate, which may itself
    // be null.
    private DateTime dateOnly(Date date, DateTime defaultDate) {
        if (date != null) {
            DateTime dateTime = DateTime.forInstant(date.getTime(), TimeZone.getDefault());
            defaultDate = DateTime.forDateOnly(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
        }
        return defaultDate;
    }

    // Copies every field except eventId, rememberedPassword and the row id, which all keep this
    // record's values.
    public void copyFields(Event eventFrom) {
        setFullVersion(eventFrom.getFullVersion());
        setName(eventFrom.getName());
        setDescription(eventFrom.getDescription());
        setImage(eventFrom.getImage());
        setLat(eventFrom.getLat());
        setLng(eventFrom.getLng());
        setIsActive(eventFrom.getIsActive());
        setMaxDistance(eventFrom.getMaxDistance());
        setNumberOfSwipes(eventFrom.getNumberOfSwipes());
        setStartDate(eventFrom.getStartDate());
        setEndDate(eventFrom.getEndDate());
        setWebSite(eventFrom.getWebSite());
        setPassword(eventFrom.getPassword());
        setCommercialImage(eventFrom.getCommercialImage());
        setCommercialMessage(eventFrom.getCommercialMessage());
        setCommercialSwipes(eventFrom.getCommercialSwipes());
        setCommercialTitle(eventFrom.getCommercialTitle());

    }

    // Reflection comparison of all non-static, non-transient fields except id and
    // rememberedPassword, so a changed password or commercial text makes the two differ.
    public boolean equalsWithoutId(Event o) {
        return EqualsBuilder.reflectionEquals(this, o, "id", "rememberedPassword");
    }

    // Returns the first row with the given event_id, or null when there is none.
    public static Event findByEventId(int eventId) {
        List<Event> events = Event.find(Event.class, "event_id = ?", String.valueOf(eventId));
        return ListUtils.isEmpty(events) ? null : events.get(0);
    }
}
