/*
 * Drives a four-page text styling panel. Page 0 lists saved texts, page 1 sets text color, alpha,
 * size, spacing and curve, page 2 sets shadow color, blur and offset, and page 3 picks font style
 * and typeface. Every control writes into the one shared currentInfo and then calls
 * TextInfoListener.onTextInfoChanged, and the EditText watcher copies typed text into it. The
 * constructor loads fonts and builds defaults before any page exists, so the view fields stay null
 * until ViewPager calls instantiateItem. showTextInfo and resetToDefaults dereference views from
 * pages 1 and 2, so those pages must be created first.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.uk.rushorm.core.RushSearch;

import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.AlphaSeekBar;
import com.media.zatashima.studio.view.ColorPickerView;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class TextStylePagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Chooses TintStateDrawable, with separate active and normal tints, over TintedDrawable for
     * the three style buttons in initFontPage.
     */
    private final boolean compactLayout ;
    private final LayoutInflater inflater;
    /**
     * Indexed by pager position; index 0 stays empty, so the recent page shows no title.
     */
    private final String[] pageTitles = new String[4];
    /**
     * Backing list handed to TextHistoryAdapter; loadRecentTexts replaces its contents on the UI
     * thread, and the loader thread locks on it while reading.
     */
    private final ArrayList<TextInfo> recentTexts = new ArrayList<>();
    private final TextInfoListener listener;

    /**
     * Sorted by asset file name; the font index stored in each TextInfo points into this list, so
     * the saved index and the asset order must match.
     */
    private ArrayList<Typeface> fonts;
    /**
     * The one TextInfo every control mutates; showTextInfo and resetToDefaults replace it, so
     * listeners read the field on each event rather than keeping a reference.
     */
    private TextInfo currentInfo;
    private FontAdapter fontAdapter = null;
    private ColorAdapter colorAdapter = null;

    private AppCompatImageView boldButton;
    private AppCompatImageView normalButton;
    private AppCompatImageView italicButton;

    private DiscreteSeekBar textSizeSeekBar;
    private DiscreteSeekBar textCurveSeekBar;
    private DiscreteSeekBar textSpacingSeekBar;

    private DiscreteSeekBar shadowBlurSeekBar;
    private DiscreteSeekBar shadowXSeekBar;
    private DiscreteSeekBar shadowYSeekBar;

    private ColorPickerView shadowColorPicker;
    private ColorPickerView textColorPicker;
    private AlphaSeekBar alphaSeekBar;

    private TextHistoryAdapter recentAdapter;
    private EditText textInput = null;
    private ListView recentList;

    public TextStylePagerAdapter(Context context, TextInfoListener listener, EditText textInput, boolean compactLayout) {
        super();
        this.context = context;
        this.compactLayout = compactLayout;
        inflater = LayoutInflater.from(context);
        pageTitles[0] = "";
        pageTitles[1] = context.getResources().getString(R.string.signature_text);
        pageTitles[2] = context.getResources().getString(R.string.shadows);
        pageTitles[3] = context.getResources().getString(R.string.signature_font);

        // Must run before the FontAdapter is built and before fonts.get(0); if listing the assets
        // throws, fonts stays empty and get(0) throws IndexOutOfBoundsException.
        loadFonts();

        fontAdapter = new FontAdapter(this.context, fonts);
        colorAdapter = new ColorAdapter(this.context);

        this.listener = listener;
        currentInfo = new TextInfo();

        currentInfo.setFont(fonts.get(0), 0);
        // Palette index 12 is stored as Point(-12, -12): a negative position means a palette cell,
        // which showTextInfo turns back into the cell index with Math.abs.
        currentInfo.setTextColor(colorAdapter.getColor(12), new Point(-12, -12));
        currentInfo.setTextSize(30);

        this.textInput = textInput;
        this.textInput.addTextChangedListener(textWatcher);

        // Reports the default style once, so the caller can draw before any page has been created.
        if (this.listener != null)
            this.listener.onTextInfoChanged(currentInfo);
    }

    /**
     * Maps a button id to a style code: 0 normal, 1 bold, 2 italic. Any other id falls through as
     * 0.
     */
    private final View.OnClickListener styleClickListener = v -> {
        int i = 0;
        switch (v.getId()) {
            case R.id.text_normal:
                i = 0;
                break;
            case R.id.text_bold:
                i = 1;
                break;
            case R.id.text_italic:
                i = 2;
                break;
        }
        selectStyle(i);
    };

    /**
     * Clears all three buttons, then selects one. The null checks let this run before the font
     * page exists. A code other than 0 to 2 clears the selection without changing the style, and
     * the listener is notified in every case.
     */
    private void selectStyle(int i) {
        clearStyleSelection();
        switch (i) {
            case 0:
                if (normalButton != null)
                    normalButton.setSelected(true);
                if (currentInfo != null)
                    currentInfo.setFontStyle(0);
                break;
            case 1:
                if (boldButton != null)
                    boldButton.setSelected(true);
                if (currentInfo != null)
                    currentInfo.setFontStyle(1);
                break;
            case 2:
                if (italicButton != null)
                    italicButton.setSelected(true);
                if (currentInfo != null)
                    currentInfo.setFontStyle(2);
                break;
        }

        if (listener != null)
            listener.onTextInfoChanged(currentInfo);
    }

    private void initColorPage(View view) {
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);
        ViewGroup.LayoutParams parms = (ViewPager.LayoutParams) container.getLayoutParams();
        // On screens whose smallest width is at least 599dp, the page takes 70% of the screen
        // width (a 1200 px wide screen gives 840 px); otherwise it fills the parent.
        parms.width = (context.getResources().getConfiguration().smallestScreenWidthDp >=
                599) ? (int) (context.getResources().getDisplayMetrics().widthPixels *0.7f) : ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(parms);

        shadowColorPicker = (ColorPickerView) view.findViewById(R.id.shadow_color_picker);
        // Stores the shadow color together with the picker pointer position, so showTextInfo can
        // later place the pointer back.
        shadowColorPicker.setOnColorUpdated((color, pos) -> {
            if (currentInfo != null)
                currentInfo.setShadowColor(color, pos);

            if (listener != null)
                listener.onTextInfoChanged(currentInfo);
        });

        shadowBlurSeekBar = (DiscreteSeekBar) view.findViewById(R.id.seekbar_shadow_blur);
        // All six DiscreteSeekBars share sizeSeekListener, which tells them apart by view id.
        shadowBlurSeekBar.setOnProgressChangeListener(sizeSeekListener);

        shadowXSeekBar = (DiscreteSeekBar) view.findViewById(R.id.seekbar_shadow_x);
        shadowXSeekBar.setOnProgressChangeListener(sizeSeekListener);

        shadowYSeekBar = (DiscreteSeekBar) view.findViewById(R.id.seekbar_shadow_y);
        shadowYSeekBar.setOnProgressChangeListener(sizeSeekListener);
    }

    private void initFontPage(View view) {
        boldButton = (AppCompatImageView) view.findViewById(R.id.text_bold);
        normalButton = (AppCompatImageView) view.findViewById(R.id.text_normal);
        italicButton = (AppCompatImageView) view.findViewById(R.id.text_italic);

        boldButton.setOnClickListener(styleClickListener);
        normalButton.setOnClickListener(styleClickListener);
        italicButton.setOnClickListener(styleClickListener);

        int activeColor = context.getResources().getColor(R.color.active_color);

        if (compactLayout) {
            int normalColor = context.getResources().getColor(R.color.bottom_normal_text);
            boldButton.setImageDrawable(new TintStateDrawable(boldButton.getDrawable(), activeColor, normalColor));
            normalButton.setImageDrawable(new TintStateDrawable(normalButton.getDrawable(), activeColor, normalColor));
            italicButton.setImageDrawable(new TintStateDrawable(italicButton.getDrawable(), activeColor, normalColor));
        } else {
            boldButton.setImageDrawable(new TintedDrawable(boldButton.getDrawable(), activeColor));
            normalButton.setImageDrawable(new TintedDrawable(normalButton.getDrawable(), activeColor));
            italicButton.setImageDrawable(new TintedDrawable(italicButton.getDrawable(), activeColor));
        }

        // Restores the button highlight from currentInfo, because this page may be built after the
        // style was set; this call also notifies the listener.
        selectStyle(currentInfo.getFontStyle());

        GridView fontGrid = (GridView) view.findViewById(R.id.grid_font);
        fontGrid.setNumColumns(context.getResources().getInteger(R.integer.number_of_row_font));
        fontGrid.setAdapter(fontAdapter);
        // A click stores both the typeface and its grid position; the position is what lets saved
        // texts rebuild the typeface from fonts.
        fontGrid.setOnItemClickListener(fontItemClickListener);
    }

    private final AdapterView.OnItemClickListener fontItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (fontAdapter != null) {
                Typeface tf = ((Typeface) fontAdapter.getItem(position));

                // A null typeface from the adapter ignores the click without changing the
                // selection.
                if (currentInfo == null || tf == null) return;

                fontAdapter.setSelectedIndex(position);
                currentInfo.setFont(tf, position);

                if (listener != null)
                    listener.onTextInfoChanged(currentInfo);
            }
        }
    };

    private void initFormatPage(View view) {
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);
        ViewGroup.LayoutParams parms = (ViewPager.LayoutParams) container.getLayoutParams();
        // Same sizing rule as the shadow page, but 75% of the screen width.
        parms.width = (context.getResources().getConfiguration().smallestScreenWidthDp >=
                599) ? (int) (context.getResources().getDisplayMetrics().widthPixels *0.75f) : ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(parms);

        View textSpacingContainer = container.findViewById(R.id.text_spacing_container);

        GridView colorGrid = (GridView) view.findViewById(R.id.color_grid);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(colorItemClickListener);

        alphaSeekBar = (AlphaSeekBar) view.findViewById(R.id.alpha_text);
        // Starts the alpha bar from currentInfo, so a page rebuilt after a change shows the
        // current values.
        alphaSeekBar.setAlphaValue(currentInfo.getTextAlpha());
        alphaSeekBar.setColor(currentInfo.getTextColor());
        alphaSeekBar.setOnSeekBarChangeListener(alphaChangeListener);

        textColorPicker = (ColorPickerView) view.findViewById(R.id.text_color_picker);
        textColorPicker.setOnColorUpdated((color, pos) -> {
            if (currentInfo != null)
                currentInfo.setTextColor(color, pos);

            // Retints the alpha bar with the new color before the listener is told.
            alphaSeekBar.setColor(currentInfo.getTextColor());
            currentInfo.setTextAlpha(alphaSeekBar.getColor());

            if (listener != null)
                listener.onTextInfoChanged(currentInfo);
        });

        textSizeSeekBar = (DiscreteSeekBar) view.findViewById(R.id.seekbar_text_size);
        textSizeSeekBar.setOnProgressChangeListener(sizeSeekListener);

        textSpacingSeekBar = (DiscreteSeekBar) view.findViewById(R.id.seekbar_text_spacing);
        textSpacingSeekBar.setOnProgressChangeListener(sizeSeekListener);
        // The spacing control is shown only on API 21 (Lollipop) and above.
        textSpacingContainer.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                View.VISIBLE : View.GONE);

        textCurveSeekBar = (DiscreteSeekBar) view.findViewById(R.id.seekbar_text_curve);
        textCurveSeekBar.setOnProgressChangeListener(sizeSeekListener);
    }

    /**
     * Maps progress 0 to 100 onto alpha 0 to 255; progress 50 gives (50 / 100) * 255 = 127.5,
     * which truncates to 127.
     */
    private final SeekBar.OnSeekBarChangeListener alphaChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are applied while moving; releasing the bar writes and notifies once
            // more.
            if (fromUser) {
                if (seekBar instanceof AlphaSeekBar && currentInfo != null)
                    currentInfo.setTextAlpha((int) (((double) progress / 100d) * 255));

                if (listener != null)
                    listener.onTextInfoChanged(currentInfo);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar instanceof AlphaSeekBar && currentInfo != null)
                currentInfo.setTextAlpha((int) (((double) seekBar.getProgress() / 100d) * 255));

            if (listener != null)
                listener.onTextInfoChanged(currentInfo);
        }
    };

    /**
     * Applies only changes with fromUser set, so setProgress calls from showTextInfo and
     * resetToDefaults do not write back into currentInfo. An unmatched id still notifies the
     * listener.
     */
    private final DiscreteSeekBar.OnProgressChangeListener sizeSeekListener = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            if (fromUser) {
                int id = seekBar.getId();

                if (id == R.id.seekbar_text_size) {
                    if (currentInfo != null)
                        currentInfo.setTextSize(value);
                } else if (id == R.id.seekbar_text_spacing) {
                    if (currentInfo != null)
                        currentInfo.setTextSpacing(value);
                } else if (id == R.id.seekbar_text_curve) {
                    if (currentInfo != null)
                        currentInfo.setTextCurve(value);
                } else if (id == R.id.seekbar_shadow_blur) {
                    if (currentInfo != null)
                        currentInfo.setShadowSize(value);
                } else if (id == R.id.seekbar_shadow_x) {
                    if (currentInfo != null)
                        currentInfo.setShadowX(value);
                } else if (id == R.id.seekbar_shadow_y) {
                    if (currentInfo != null)
                        currentInfo.setShadowY(value);
                }

                if (listener != null)
                    listener.onTextInfoChanged(currentInfo);
            }
        }

        @Override
        public void onTrackingCancelled(DiscreteSeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

        }
    };

    private final AdapterView.OnItemClickListener colorItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Cell 13 shows the free color picker; any other cell takes its palette color.
            if (colorAdapter != null && currentInfo != null) {
                colorAdapter.setSelectedIndex(position);
                colorAdapter.notifyDataSetChanged();

                // the last grid cell opens the free color picker
                if (position == 13) {
                    if (textColorPicker.getVisibility() == View.GONE) {
                        textColorPicker.setVisibility(View.VISIBLE);

                        // From Lollipop on the picker opens with a reveal; before that it fades in
                        // over the short_animation_open duration.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            StudioUtils.revealView(textColorPicker);
                        } else {
                            AlphaAnimation anim = new AlphaAnimation(0, 1);
                            anim.setDuration(context.getResources().getInteger(R.integer.short_animation_open));
                            textColorPicker.startAnimation(anim);
                        }

                        // Resets the picker after making it visible, so its color starts fresh
                        // each time it opens.
                        textColorPicker.reset();
                    }

                    currentInfo.setTextColor(textColorPicker.getCurrentColor(), textColorPicker.getPickerPointer());
                    // Overwrites the picker pointer with (-13, -13), so showTextInfo takes the
                    // negative branch and reselects cell 13 rather than a pointer position.
                    currentInfo.setTextColorPos(new Point(-13, -13));
                } else {
                    // Leaving the picker hides it at once and then plays a fade-out on it.
                    if (textColorPicker.getVisibility() == View.VISIBLE) {
                        textColorPicker.setVisibility(View.GONE);
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(context.getResources().getInteger(R.integer.short_animation_open));
                        textColorPicker.startAnimation(anim);
                    }

                    // Palette position 5, for example, is stored as Point(-5, -5), which
                    // showTextInfo maps back to cell 5.
                    currentInfo.setTextColor(colorAdapter.getColor(position), new Point(-position,-position));
                }

                // Keeps the alpha bar tinted with whichever color was just chosen.
                alphaSeekBar.setColor(currentInfo.getTextColor());
                currentInfo.setTextAlpha(alphaSeekBar.getColor());

                if (listener != null)
                    listener.onTextInfoChanged(currentInfo);
            }
        }
    };

    private void initRecentPage(View view) {
        recentList = (ListView) view.findViewById(R.id.list_recent);
        recentAdapter = new TextHistoryAdapter(context, recentTexts);
        recentList.setAdapter(recentAdapter);

        // Loads the tapped saved text into every control, then puts the cursor after its last
        // character; showTextInfo has already set that text, so the index is in range.
        recentList.setOnItemClickListener((parent, v, position, id) -> {
            TextInfo info = recentTexts.get(position);
            showTextInfo(info);
            if (textInput != null)
                textInput.setSelection(info.getText().length());
        });
    }

    private void clearStyleSelection() {
        if (boldButton != null)
            boldButton.setSelected(false);
        if (normalButton != null)
            normalButton.setSelected(false);
        if (italicButton != null)
            italicButton.setSelected(false);
    }

    private void loadFonts() {
        fonts = new ArrayList<>();

        try {
            // Lists the "font" assets folder and sorts the names, so each index stays the same
            // across runs while the folder is unchanged.
            String[] list = context.getAssets().list("font");
            Arrays.sort(list);
            for (String name : list) {
                Typeface t = Typeface.createFromAsset(context.getAssets(), "font/" + name);
                fonts.add(t);
            }

            notifyDataSetChanged();
        } catch (IOException e) {
            //do nothing
        }
    }

    @Override
    public int getCount() {
        // Fixed at four pages, matching positions 0 to 3 in instantiateItem.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    /**
     * Inflates a fresh view each time and rebinds the page's fields, so a recreated page replaces
     * the earlier view references.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view = null;

        switch (position) {
            case 0:
                view = (ViewGroup) inflater.inflate(R.layout.text_recent_layout, container, false);
                // The recent page and the font page are drawn on hardware layers.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                initRecentPage(view);
                break;
            case 1:
                view = (ViewGroup) inflater.inflate(R.layout.text_format_layout, container, false);
                initFormatPage(view);
                break;
            case 2:
                view = (ViewGroup) inflater.inflate(R.layout.text_color_layout, container, false);
                initColorPage(view);
                break;
            case 3:
                view = (ViewGroup) inflater.inflate(R.layout.text_font_layout, container, false);
                initFontPage(view);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                break;
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Replaces currentInfo and rebuilds its typeface from the stored font index, which must lie
     * within fonts. It then pushes every value into the controls; the seekbar updates are not from
     * the user, so they do not write back.
     */
    public void showTextInfo(TextInfo info) {
        currentInfo = info;
        currentInfo.setFont(fonts.get(currentInfo.getFontPos()), currentInfo.getFontPos());

        if (listener != null)
            listener.onTextInfoChanged(currentInfo);

        // The free picker is shown only when x is zero or more, meaning a saved pointer position
        // rather than a palette cell.
        textColorPicker.setVisibility(currentInfo.getTextColorPos().x >= 0 ? View.VISIBLE : View.GONE);

        selectStyle(currentInfo.getFontStyle());
        fontAdapter.setSelectedIndex(currentInfo.getFontPos());
        textSizeSeekBar.setProgress(currentInfo.getTextSize());
        textSpacingSeekBar.setProgress(currentInfo.getTextSpacing());
        textCurveSeekBar.setProgress(currentInfo.getTextCurve());
        shadowBlurSeekBar.setProgress(currentInfo.getShadowSize());
        shadowXSeekBar.setProgress(currentInfo.getShadowX());
        shadowYSeekBar.setProgress(currentInfo.getShadowY());

        // Keeps the RGB bits and puts the alpha in the top byte: color 0xFF336699 with alpha 128
        // gives 0x80336699.
        int color = (currentInfo.getTextColor() & 0x00FFFFFF) | (currentInfo.getTextAlpha() << 24);
        alphaSeekBar.setColor(color);
        // setText runs textWatcher, which copies the same text back into currentInfo.
        textInput.setText(currentInfo.getText());

        // Runs 250 ms later on the calling thread's Looper; any exception inside, such as a view
        // not yet built, is ignored.
        new Handler().postDelayed(() -> {
            try {
                if (currentInfo.getTextColorPos().x < 0) {
                    colorAdapter.setSelectedIndex(Math.abs(currentInfo.getTextColorPos().x));
                } else {
                    colorAdapter.setSelectedIndex(13);
                    textColorPicker.setPickerPosition(currentInfo.getTextColorPos().x, currentInfo.getTextColorPos().y);
                }

                colorAdapter.notifyDataSetChanged();

                // A shadow x of -1 resets the shadow picker; any other value places its pointer.
                if (currentInfo.getShadowColoPos().x == -1)
                    shadowColorPicker.reset();
                else
                    shadowColorPicker.setPickerPosition(currentInfo.getShadowColoPos().x, currentInfo.getShadowColoPos().y);
            } catch (Exception e) {
                //do nothing
            }
        }, 250L);
    }

    public void hideKeyboard() {
        // Posted to the input view's queue, so focus is cleared and the keyboard hidden after
        // pending UI work on that view.
        textInput.post(() -> {
            textInput.clearFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit is copied into whichever TextInfo is current at that moment.
            if (currentInfo != null)
                currentInfo.setText(s.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // remove all underline spans from the edited text
            UnderlineSpan[] s = editable.getSpans(0, editable.length(), UnderlineSpan.class);
            // Removes every UnderlineSpan in the whole edited text on each change.
            for (UnderlineSpan us : s) {
                editable.removeSpan(us);
            }
        }
    };

    /**
     * Reads saved texts on a background thread and replaces the contents of recentTexts on the
     * UI thread. context must be an Activity. The recent page must exist before the UI update runs.
     */
    public void loadRecentTexts() {
        // Reads all TextInfo rows through RushSearch, rebuilds each typeface from its stored
        // index, and reverses the order the query returned.
        Thread t = new Thread(() -> {
            synchronized (recentTexts) {
                try {
                    RushSearch db = new RushSearch();
                    List<TextInfo> infoList = db.find(TextInfo.class);

                    for (TextInfo info : infoList) {
                        // An out-of-range font index throws, and the catch below then drops the
                        // whole load without a message.
                        info.setFont(fonts.get(info.getFontPos()), info.getFontPos());
                    }

                    Collections.reverse(infoList);

                    ((Activity) context).runOnUiThread(() -> {
                        recentTexts.clear();
                        recentTexts.addAll(infoList);
                        recentAdapter.notifyDataSetChanged();
                        // Hides the list when no texts were loaded.
                        recentList.setVisibility(recentTexts.size() == 0 ? View.GONE : View.VISIBLE);
                    });
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Resets the controls first; selectStyle(1) therefore notifies with the old currentInfo, and
     * the last notification carries the new one. It uses the same defaults as the constructor.
     */
    public void resetToDefaults() {
        textColorPicker.reset();
        textColorPicker.setVisibility(View.GONE);

        colorAdapter.setSelectedIndex(12);
        shadowColorPicker.reset();

        selectStyle(1);
        fontAdapter.setSelectedIndex(0);
        // These setProgress calls are not from the user, so they leave currentInfo untouched.
        textSizeSeekBar.setProgress(30);
        textSpacingSeekBar.setProgress(textSpacingSeekBar.getMin());
        textCurveSeekBar.setProgress(textCurveSeekBar.getMin());

        shadowBlurSeekBar.setProgress(shadowBlurSeekBar.getMin());
        shadowXSeekBar.setProgress(0);
        shadowYSeekBar.setProgress(0);

        currentInfo = new TextInfo();
        currentInfo.setFont(fonts.get(0), 0);
        currentInfo.setTextColor(colorAdapter.getColor(12), new Point(-12, -12));
        currentInfo.setTextSize(30);

        // Runs textWatcher, which clears the text in the new currentInfo.
        textInput.setText("");
        alphaSeekBar.setColor(currentInfo.getTextColor());

        if (listener != null)
            listener.onTextInfoChanged(currentInfo);
    }

    /**
     * Called after every change to currentInfo, so the caller can redraw the styled text.
     */
    public interface TextInfoListener {
        void onTextInfoChanged(TextInfo textInfo);
    }
}
