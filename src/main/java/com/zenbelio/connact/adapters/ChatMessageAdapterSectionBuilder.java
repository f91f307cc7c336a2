/*
 * Turns messages into a flat list in which a date title row comes before the first message of each
 * new calendar day. It compares each message only with the date of the last title, so the input is
 * expected in date order; the result feeds ChatMessageAdapter.
 */
package com.zenbelio.connact.adapters;

import com.zenbelio.connact.model.ChatMessage;
import com.zenbelio.connact.model.Model;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ChatMessageAdapterSectionBuilder {

    public static List<Model> addSections(Collection<ChatMessage> chatMessages) {

        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy");
        List<Model> result = new LinkedList<>();

        // With the deprecated constructor this is 1 February 1901 (years offset from 1900, months
        // from 0), so any later first message opens a section.
        Date previousDate = new Date(1, 1, 1);
        for (ChatMessage chatMessage : chatMessages) {
            // Example: messages at 3 Mar 23:50 and 4 Mar 00:10 give two titles, "03 Mar ..." and
            // "04 Mar ...".
            if (!isOnTheSameDay(chatMessage.getDate(), previousDate)) {
                result.add(new SectionItem(sdfDate.format(chatMessage.getDate())));
                previousDate = chatMessage.getDate();
            }
            result.add(chatMessage);
        }

        return result;
    }

    private static boolean isOnTheSameDay(Date date1, Date date2) {
        // Compares day of month, month and year in the default time zone, ignoring the time of
        // day.
        return date1.getDate() == date2.getDate() && date1.getMonth() == date2.getMonth() && date1.getYear() == date2.getYear();
    }

}
