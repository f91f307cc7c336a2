/*
 * Holds a connection request between two users at an event, stored through Sugar ORM and exchanged
 * as JSON. Each of the three dates lives in an epoch-millisecond Long, which is what gets
 * persisted and serialized, paired with a transient Date cache that neither Sugar nor Jackson
 * sees. Each setter writes both, and getCachedDate prefers the cache and otherwise builds a Date
 * from the Long. State is read from the Longs: an accept date means connected, no accept or reject
 * date means pending. The two Profile fields are set by callers and are neither stored nor
 * serialized.
 */
package com.zenbelio.connact.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Date;
import java.util.List;

import nl.alradex.android.utils.ListUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;

@JsonIgnoreProperties(value = {"sqlName", "tableFields", "requestUserProfile", "acceptUserProfile"}, ignoreUnknown = true)
public class Connaction extends SugarRecord<Connaction> implements Model {
    @JsonSerialize
    private Integer connactionId;
    @JsonSerialize
    private int requestUserId;
    @JsonSerialize
    private int acceptUserId;
    @JsonSerialize
    private Long requestDate;
    @Ignore
    @JsonIgnore
    private transient Date requestDateDate;
    @JsonSerialize
    private Long acceptDate;
    @Ignore
    @JsonIgnore
    private transient Date acceptDateDate;
    @JsonSerialize
    private Long rejectDate;
    @Ignore
    @JsonIgnore
    private transient Date rejectDateDate;
    @JsonSerialize
    private int eventId;

    @Ignore
    @JsonIgnore
    private Profile requestUserProfile;
    @Ignore
    @JsonIgnore
    private Profile acceptUserProfile;

    public Integer getConnactionId() {
        return connactionId;
    }

    public void setConnactionId(Integer connactionId) {
        this.connactionId = connactionId;
    }

    public int getRequestUserId() {
        return requestUserId;
    }

    public void setRequestUserId(int requestUserId) {
        this.requestUserId = requestUserId;
    }

    public int getAcceptUserId() {
        return acceptUserId;
    }

    public void setAcceptUserId(int acceptUserId) {
        this.acceptUserId = acceptUserId;
    }

    public Date getRequestDate() {
        return getCachedDate(requestDate, requestDateDate);
    }

    // dateDate is a parameter, so nothing here writes the cache field; while the cache is null,
    // for example after loading from the database or JSON, each call returns a new Date built from
    // the Long.
    private Date getCachedDate(Long longDate, Date dateDate) {
        Date date;
        if (dateDate != null) {
            // if the cached date is filled in, use it
            date = dateDate;
        } else {
            if (longDate == null) {
                // if the member date is not filled in
                date = null;
            } else {
                // restore the cached date from the member date
                date = new Date(longDate);
            }
        }
        return date;
    }

    // The given Date is kept as the same object in the cache, not copied, and its getTime() value
    // is what gets stored and sent.
    public void setRequestDate(Date newRequestDate) {
        if (newRequestDate == null) {
            // store null in the member and remove the cached date
            requestDate = null;
            requestDateDate = null;
        } else {
            // store the date in the cached object and store the time in UTC format in the member
            requestDateDate = newRequestDate;
            requestDate = newRequestDate.getTime();
        }
    }

    public Date getAcceptDate() {
        return getCachedDate(acceptDate, acceptDateDate);
    }

    public void setAcceptDate(Date newAcceptDate) {
        if (newAcceptDate == null) {
            // store null in the member and remove the cached date
            acceptDate = null;
            acceptDateDate = null;
        } else {
            // store the date in the cached object and store the time in UTC format in the member
            acceptDateDate = newAcceptDate;
            acceptDate = newAcceptDate.getTime();
        }
    }

    public Date getRejectDate() {
        return getCachedDate(rejectDate, rejectDateDate);
    }

    public void setRejectDate(Date newRejectDate) {
        if (newRejectDate == null) {
            // store null in the member and remove the cached date
            rejectDate = null;
            rejectDateDate = null;
        } else {
            // store the date in the cached object and store the time in UTC format in the member
            rejectDateDate = newRejectDate;
            rejectDate = newRejectDate.getTime();
        }
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public Profile getRequestUserProfile() {
        return requestUserProfile;
    }

    public void setRequestUserProfile(Profile requestUserProfile) {
        this.requestUserProfile = requestUserProfile;
    }

    public Profile getAcceptUserProfile() {
        return acceptUserProfile;
    }

    public void setAcceptUserProfile(Profile acceptUserProfile) {
        this.acceptUserProfile = acceptUserProfile;
    }

    // Reads the Long field, which the setters always keep in step with the cache.
    @JsonIgnore
    @Ignore
    public boolean isConnacted() {
        return acceptDate != null;
    }

    // True only when neither an accept nor a reject date is set; a request with both dates set is
    // connected but not pending.
    @JsonIgnore
    @Ignore
    public boolean isPendingRequest() {
        return acceptDate == null && rejectDate == null;
    }

    // Goes through the date getters and setters, so the caches here end up holding the Date
    // objects the source's getters return; the row id and both profiles are not copied.
    public void copyFields(Connaction connactionFrom) {
        setConnactionId(connactionFrom.getConnactionId());
        setRequestUserId(connactionFrom.getRequestUserId());
        setAcceptUserId(connactionFrom.getAcceptUserId());
        setRequestDate(connactionFrom.getRequestDate());
        setAcceptDate(connactionFrom.getAcceptDate());
        setRejectDate(connactionFrom.getRejectDate());
        setEventId(connactionFrom.getEventId());
    }

    // Compares every non-static, non-transient field by reflection except the one named id, so the
    // Long dates and both profile fields count and the Date caches do not.
    public boolean equalsWithoutId(Connaction o) {
        return EqualsBuilder.reflectionEquals(this, o, "id");
    }

    // Joins the event, requesting user and accepting user ids with underscores, e.g. 12_5_9;
    // swapping the two users gives a different key, 12_9_5.
    @JsonIgnore
    @Ignore
    public String getBusinessKey() {
        return eventId + "_" + requestUserId + "_" + acceptUserId;
    }


    public static Connaction findByConnactionId(int connactionId) {
        List<Connaction> storedConnactions = Connaction.find(Connaction.class, "connaction_id = ?", String.valueOf(connactionId));
        return ListUtils.isEmpty(storedConnactions) ? null : storedConnactions.get(0);
    }

    public static List<Connaction> findByEventId(int eventId) {
        return Connaction.find(Connaction.class, "event_id = ?", String.valueOf(eventId));
    }

    // Returns whichever side is not loggedOnUserId: with requester 5 and accepter 9, passing 9
    // gives 5 and passing 5 gives 9; an id matching neither side gives the accepter, 9.
    public int getOtherId(int loggedOnUserId) {
        return getAcceptUserId() == loggedOnUserId ? getRequestUserId() : getAcceptUserId();
    }
}
