/*
 * Links a user to an event through a Sugar ORM row that is also read from and written to JSON,
 * with an int present flag. The attached Profile and the hasConnaction flag are set by callers.
 * The finders query either by event alone, keeping only rows whose present is 1, or by user and
 * event together.
 */
package com.zenbelio.connact.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonIgnoreProperties(value = {"sqlName", "tableFields"}, ignoreUnknown = true)
public class EventProfile extends SugarRecord<EventProfile> implements Model {
    @JsonSerialize
    private int userId;
    @JsonSerialize
    private int eventId;
    @JsonSerialize
    private int present;
    
    @Ignore
    @JsonIgnore
    private Profile profile;
    
    @JsonIgnore
    private boolean hasConnaction;

    // A no-argument constructor is needed for reflective creation, since declaring the
    // two-argument one removes the default.
    public EventProfile() {
    }

    public EventProfile(int eventId, int userId) {
        this.eventId = eventId;
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public boolean isHasConnaction() {
        return hasConnaction;
    }

    public void setHasConnaction(boolean hasConnaction) {
        this.hasConnaction = hasConnaction;
    }

    public static List<EventProfile> findByEventId(int eventId) {
        // Only rows with present equal to 1 come back; rows with present 0 or 2 are left out.
        return EventProfile.find(EventProfile.class, "event_id = ? and present = ?", String.valueOf(eventId), String.valueOf(1));
    }

    public static List<EventProfile> findByUserIdAndEventId(int userId, int eventId) {
        return EventProfile.find(EventProfile.class, "user_id = ? and event_id = ?", String.valueOf(userId), String.valueOf(eventId));
    }

}
