/*
 * Shows a chat conversation as date section rows and message rows, choosing the received or sent
 * layout by comparing each message's receiver id with the logged-on user id. getItemViewType
 * applies the same comparison, so a recycled view handed back to getItemView already has the
 * matching layout. The two avatar callbacks given at construction only supply the URL that each
 * row's own image request loads.
 */
package com.zenbelio.connact.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zenbelio.connact.R;
import com.zenbelio.connact.model.ChatMessage;
import com.zenbelio.connact.model.Model;

import java.text.SimpleDateFormat;
import java.util.List;

public class ChatMessageAdapter extends HeaderFooterListAdapter<Model> {

    /**
     * Supplies the URL of the other person's avatar, shown on received messages.
     */
    private final BitmapAjaxCallback senderImage;
    /**
     * Supplies the URL of the avatar shown on sent messages.
     */
    private final BitmapAjaxCallback receiverImage;
    private final int loggedOnUserId;

    public ChatMessageAdapter(Context context, View header, View footer, List<Model> items, int loggedOnUserId, BitmapAjaxCallback senderImage, BitmapAjaxCallback receiverImage) {
        super(context, header, footer, items);
        this.loggedOnUserId = loggedOnUserId;
        this.senderImage = senderImage;
        this.receiverImage = receiverImage;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        Model item = getItem(position);
        if (item instanceof SectionItem) {
            SectionItem dataItem = (SectionItem) item;
            // Section rows always inflate a fresh view, so a recycled view is never reused for
            // them.
            convertView = getInflater().inflate(R.layout.chat_message_section_item, null);
            new AQuery(convertView).id(R.id.sectionTitle).text(dataItem.getTitle());
        } else if (item instanceof ChatMessage) {
            // A recycled view is reused as is: it has the right layout only because
            // getItemViewType gives received and sent messages different types.
            if (convertView == null) {
                ChatMessage chatMessage = (ChatMessage) item;
                if (chatMessage.getReceiverUserId() == loggedOnUserId) {
                    convertView = getInflater().inflate(R.layout.chat_message_item_received, null);
                } else {
                    convertView = getInflater().inflate(R.layout.chat_message_item_send, null);
                }
            }
            ChatMessage dataItem = (ChatMessage) item;
            AQuery aq = new AQuery(convertView);
            // Received messages show senderImage and sent ones receiverImage, each row through its
            // own callback: AQuery keeps the first view waiting for a url only on its callback.
            BitmapAjaxCallback image = dataItem.getReceiverUserId() == loggedOnUserId ? senderImage : receiverImage;
            // The image is scaled to a 48 pixel target width and its corners rounded with radius
            // 48, with memory and file caching.
            aq.id(R.id.image).image(new BitmapAjaxCallback().url(image.getUrl()).fallback(R.drawable.ic_image_placeholder).memCache(true).fileCache(true).targetWidth(48).round(48));
            aq.id(R.id.text).text(dataItem.getText());

            // Created per row, giving a 24-hour time such as 14:05 for 2:05 pm.
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            aq.id(R.id.time).text(sdfTime.format(dataItem.getDate()));
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Received messages, sent messages and sections.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Model item = getItem(position);
        int result;
        if(item instanceof ChatMessage){
            ChatMessage message = (ChatMessage) item;
            // Received messages get type 0 and sent ones type 1; anything else that is not a
            // section, including a null item, also falls to 0.
            result = message.getReceiverUserId() == loggedOnUserId ? 0 : 1;
        }else if(item instanceof SectionItem){
            result = 2;
        }else{
            result = 0;
        }
        return result;
    }

}
