/*
 * Shows Dummy placeholder items as plain ImageCardViews with a fixed image size, with the title
 * set to the dummy's reason text. No image is loaded, and nothing is released on unbind.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;

public class DummyPresenter extends Presenter {

    private int imageWidth;
    private int imageHeight;

    public DummyPresenter(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items must be Dummy; anything else fails this cast.
        Dummy dummy = (Dummy) item;
        ImageCardView itemCardView = (ImageCardView) viewHolder.view;
        itemCardView.setTitleText(dummy.getReason());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        // Every card gets the pixel width and height passed to the constructor.
        cardView.setMainImageDimensions(imageWidth, imageHeight);
        int color = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(color);
        cardView.findViewById(R.id.info_field).setBackgroundColor(color);
        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
