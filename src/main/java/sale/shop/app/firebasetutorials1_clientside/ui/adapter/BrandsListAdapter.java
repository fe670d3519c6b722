/*
 * Shows brands as a vertical list of rows with two cards each, where brand n sits in row n / 2.
 * The first card's width is measured once and stored in cardWidth, which every row then uses.
 * loadCards sets each card's height from that width and fetches its image through MyService. Brand
 * names and image references are looked up by the brand index as a string. Each holder records
 * which brand index each card is loading, so a callback that arrives after the holder was rebound
 * is dropped. Taps pass the brand index to CardsTouchListener.
 */
package sale.shop.app.firebasetutorials1_clientside.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import sale.shop.app.firebasetutorials1_clientside.MyService;
import sale.shop.app.firebasetutorials1_clientside.R;
import sale.shop.app.firebasetutorials1_clientside.helper.AnimationHelper;
import sale.shop.app.firebasetutorials1_clientside.helper.MemoryHelper;

public class BrandsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Maps brand index strings ("0", "1", ...) to the title shown under each card once its image
     * arrives; its size also sets the row count.
     */
    HashMap<String, String> sendersList;
    /**
     * Maps the same index strings to the image reference handed to MyService.loadBrandImages.
     */
    HashMap<String, String> sendersImages;
    HashMap<String, String> imagesLoaded;
    /**
     * Stays 0 until the first global layout pass measures a card; from then on every bind sizes
     * cards from this value.
     */
    public int cardWidth;
    CardsTouchListener cardsTouchListener;


    public BrandsListAdapter(Context context, HashMap<String, String> sendersList, HashMap<String, String> sendersImages, CardsTouchListener cardsTouchListener) {
        this.context = context;
        this.sendersList = sendersList;
        this.sendersImages = sendersImages;
        this.imagesLoaded = new HashMap<>();
        this.cardsTouchListener = cardsTouchListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the context given to the constructor to be an Activity, or every row
        // creation throws ClassCastException.
        View brandView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_list_item_brand_view, parent, false);
        return new BrandViewHolder(brandView);
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, final int position) {
        final BrandViewHolder brandViewHolder = (BrandViewHolder) holder;
        final View viewCardOne = brandViewHolder.viewCardOne;
        final View viewCardTwo = brandViewHolder.viewCardTwo;

        // Until the first measurement stores a width, each holder bound here registers its own
        // listener and loads only after layout, when getWidth returns a real value.
        if (cardWidth == 0) {
            viewCardOne.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    cardWidth = viewCardOne.getWidth();
                    loadCards(cardWidth, holder, viewCardOne, viewCardTwo, position);
                    // The listener removes itself after its first call; otherwise every later
                    // layout pass would run loadCards again and start new image requests.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
                        viewCardOne.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else{
                        viewCardOne.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            loadCards(cardWidth, holder, viewCardOne, viewCardTwo, position);
        }
    }

    @Override
    public int getItemCount() {
        // Rounds up so an odd brand count still gets a last row: 5 brands give (5 + 1) / 2 = 3
        // rows, 4 give 2, and 0 give 0.
        return (sendersList.size() + 1) / 2;
    }

    class BrandViewHolder extends RecyclerView.ViewHolder {
        public View viewCardOne, viewCardTwo;
        public View ivBrandOne, ivBrandTwo;
        public TextView tvCardOneTitle, tvCardTwoTitle;
        /**
         * -1 means no brand has been assigned to that card yet; loadCards sets these before
         * loading, and the click listeners report them.
         */
        public int brandOneId = -1, brandTwoId = -1;
        /**
         * True from the moment a request starts until its callback runs for the brand still
         * assigned to the card.
         */
        public boolean isBrandOneImageLoading, isBrandTwoImageLoading;

        public BrandViewHolder(View itemView) {
            super(itemView);
            viewCardOne = itemView.findViewById(R.id.view_card_one);
            viewCardTwo = itemView.findViewById(R.id.view_card_two);
            ivBrandOne = itemView.findViewById(R.id.iv_brand_name_one);
            ivBrandTwo = itemView.findViewById(R.id.iv_brand_name_two);
            tvCardOneTitle = itemView.findViewById(R.id.tv_card_one_title);
            tvCardTwoTitle = itemView.findViewById(R.id.tv_card_two_title);

        }
    }

    /**
     * Only the height is set; the width stays whatever the layout gives the card.
     */
    public void loadCards(int cardSize, final RecyclerView.ViewHolder holder, View viewCardOne, final View viewCardTwo, int position) {
        // cards are 1.2 times as tall as they are wide
        int cardHeight = (int) (cardSize * 1.2);
        ViewGroup.LayoutParams params = viewCardOne.getLayoutParams();
        params.height = cardHeight;
        viewCardOne.setLayoutParams(params);
        viewCardOne.invalidate();
        // The params object is changed in place and set back, so the view requests a new layout
        // with the new height.
        viewCardTwo.getLayoutParams().height = cardHeight;
        viewCardTwo.setLayoutParams(viewCardTwo.getLayoutParams());
        viewCardTwo.invalidate();

        // each row shows two brands
        final int brandOneId = position * 2 + 0;
        final BrandViewHolder brandViewHolder = (BrandViewHolder) holder;
        // a holder that is bound to another row while it loads loads that row's brand
        if ((!brandViewHolder.isBrandOneImageLoading || brandViewHolder.brandOneId != brandOneId) && MemoryHelper.isEnoughMemoryAvailable()) {
            brandViewHolder.isBrandOneImageLoading = true;
            brandViewHolder.brandOneId = brandOneId;
            MyService.loadBrandImages(sendersImages.get(String.valueOf(brandOneId)), cardSize, context, new MyService.ImageLoadingListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // Drops a late result: if row 3 started loading brand 6 but the holder was
                    // rebound to row 5, brandOneId is now 10 and the bitmap is ignored.
                    if (brandViewHolder.brandOneId != brandOneId) return;
                    final ImageView ivBrandOne = (ImageView) brandViewHolder.ivBrandOne;
                    ivBrandOne.setImageBitmap(bitmap);
                    AnimationHelper.startFadeAnimation(ivBrandOne, "fade_in");
                    brandViewHolder.isBrandOneImageLoading = false;
                    // The title is set only here, so a card shows no new name until its image
                    // arrives.
                    brandViewHolder.tvCardOneTitle.setText(sendersList.get(String.valueOf(brandOneId)));
                }
            });
            imagesLoaded.put(String.valueOf(brandOneId), String.valueOf(brandOneId));
        }

        final int brandTwoId = position * 2 + 1;
        // the last row of an odd number of brands has no second card
        viewCardTwo.setVisibility(brandTwoId < sendersList.size() ? View.VISIBLE : View.INVISIBLE);

        // Same guard as the first card, plus a bounds check, since with 5 brands row 2 asks for
        // brand 5, which does not exist.
        if (brandTwoId < sendersList.size() && (!brandViewHolder.isBrandTwoImageLoading || brandViewHolder.brandTwoId != brandTwoId) && MemoryHelper.isEnoughMemoryAvailable()) {
            brandViewHolder.isBrandTwoImageLoading = true;
            brandViewHolder.brandTwoId = brandTwoId;
            MyService.loadBrandImages(sendersImages.get(String.valueOf(brandTwoId)), cardSize, context, new MyService.ImageLoadingListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    if (brandViewHolder.brandTwoId != brandTwoId) return;
                    final ImageView ivBrandTwo = (ImageView) brandViewHolder.ivBrandTwo;
                    ivBrandTwo.setImageBitmap(bitmap);
                    AnimationHelper.startFadeAnimation(ivBrandTwo, "fade_in");
                    brandViewHolder.isBrandTwoImageLoading = false;
                    brandViewHolder.tvCardTwoTitle.setText(sendersList.get(String.valueOf(brandTwoId)));
                }
            });
            imagesLoaded.put(String.valueOf(brandTwoId), String.valueOf(brandTwoId));
        }

        // Reads brandOneId when the tap happens, so it reports the brand assigned most recently,
        // not the position captured in this call.
        brandViewHolder.viewCardOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardsTouchListener.onCardTouched("action_search_brand_messages", String.valueOf(brandViewHolder.brandOneId));
            }
        });

        brandViewHolder.viewCardTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardsTouchListener.onCardTouched("action_search_brand_messages", String.valueOf(brandViewHolder.brandTwoId));
            }
        });
    }

    public interface CardWidthListener {
        void onCardWidthReceived(int cardWidth);
    }

    /**
     * Receives an action string and the tapped brand's index as a string.
     */
    public interface CardsTouchListener {
        void onCardTouched(String action, String brandId);
    }

}
