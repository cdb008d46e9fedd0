/*
 * Builds a horizontal picker of randomly generated Badge templates and passes the tapped one to
 * the host activity. onCreateView inflates the layout, sets a single-row layout manager and calls
 * populateAdapter. populateAdapter asks createTemplates for 500 entries, and each entry comes from
 * createRandomTemplate, which draws a case number and fills a Badge from the color helpers,
 * randomWord, randomFontPath and randomSampleWord. createTemplates also stores the list in the
 * templates field, and the touch listener reads that field by tapped position to call applyDesign
 * on the host. The shared Random field drives only the case choice and the font choice; the other
 * helpers build their own Random.
 */
package io.selnezo.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.ui.adapter.RecyclerItemClickListener;
import app.feed.adapter.TemplateAdapter;
import app.model.Badge;
import app.model.FontPaths;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Horizontal row of 500 randomly generated Badge templates. Tapping one hands its width, height,
 * label and index to the host, which must be a NewPostPublishActivity or a NewChallengeEntryPublishActivity or the cast throws
 * ClassCastException. A new random set is built each time the view is created.
 */
public class TemplatePickerFragment extends Fragment {

    /**
     * Assigned in onCreateView and used by populateAdapter, so populateAdapter must not be called
     * before the view has been created, or setAdapter runs on null.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Null until the first createTemplates call, then replaced as a whole on each call. It is the
     * list the click handler indexes into.
     */
    private List<Badge> templates;
    /**
     * Shared by createRandomTemplate and randomFontPath; the other helpers create a new Random on
     * every call.
     */
    private Random random = new Random();

    /**
     * 256 / 5 is 51 in integer math, so each channel is 255 minus 0..50, giving 205..255.
     */
    public int randomLightColor() {
        Random random = new Random();
        int r = 255 - random.nextInt(256 / 5);
        int g = 255 - random.nextInt(256 / 5);
        int b = 255 - random.nextInt(256 / 5);
        return Color.rgb(r, g, b);
    }

    /**
     * createTemplates never returns null, so a new adapter always replaces the previous one.
     */
    public void populateAdapter() {
        // This local shadows the field, but createTemplates has already assigned the field to this
        // same list, so the adapter and the click handler see identical items.
        List<Badge> templates = createTemplates();


        if(templates!=null){
            adapter = new TemplateAdapter(getActivity(),templates);
            // Replaces any earlier adapter, so the row shows the newly generated list and not the
            // previous one.
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Also stores the list in the field that the click handler indexes, so tap positions match the
     * adapter's items only while both come from the same call.
     */
    public List<Badge> createTemplates() {
        List<Badge> templates = new ArrayList<>();
        // The count is fixed at 500, so valid tap positions run from 0 to 499.
        for(int i = 0; i < 500; i++) {
            Badge template = createRandomTemplate();
            templates.add(template);
        }
        // The field is assigned only after the loop finishes. If createRandomTemplate throws
        // partway through, for example from randomSampleWord on an empty array, the field keeps
        // the previous list.
        this.templates = templates;
        return templates;
    }
    private TemplateAdapter adapter;

    /**
     * Letters alternate between vowels and consonants from a random start, 3 to 5 letters long; a
     * length of 4 starting with a consonant gives a pattern such as "bako".
     */
    public String randomWord() {
        String[] consonants = {"b", "c", "d", "f", "g", "h", "j", "k", "l", "m", "n", "p", "q", "r", "s", "t", "v", "w", "x", "y", "z"};
        String[] vowels = {"a", "e", "i", "o", "u"};
        Random random = new Random();

        StringBuilder word = new StringBuilder();
        // nextInt(3) yields 0, 1 or 2, so the word is 3, 4 or 5 letters long.
        int length = random.nextInt(3) + 3;

        boolean startWithVowel = random.nextBoolean();
        for (int i = 0; i < length; i++) {
            String letter;
            if (startWithVowel) {
                letter = vowels[random.nextInt(vowels.length)];
            } else {
                letter = consonants[random.nextInt(consonants.length)];
            }
            word.append(letter);
            // Flipping after every letter keeps the alternation. For example, a vowel start with
            // length 3 gives vowel, consonant, vowel, as in "ama".
            startWithVowel = !startWithVowel;
        }

        return word.toString();
    }

    /**
     * Each channel 0..99.
     */
    public int randomDarkColor() {
        Random random = new Random();
        int r = random.nextInt(100);
        int g = random.nextInt(100);
        int b = random.nextInt(100);
        return Color.rgb(r, g, b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_templates, container, false);

        // Both ids must exist in activity_templates. A missing progressBar id makes the next
        // setVisibility call throw.
        recyclerView = view.findViewById(R.id.rv);
        progressBar = view.findViewById(R.id.progressBar);
        // The templates are generated synchronously inside populateAdapter below, before this
        // method returns, so the bar stays hidden.
        progressBar.setVisibility(View.GONE);
        // One span laid out horizontally, so the templates sit in a single scrolling row.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(),1,GridLayoutManager.HORIZONTAL,false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Must run after recyclerView is found and the layout manager is set. It also fills the
        // templates field before the touch listener is attached, so a tap never reads an unset
        // list.
        populateAdapter();


        // The callback receives the tapped item's position, which is used directly as an index
        // into the templates field.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the templates field, the same list handed to the adapter;
                // it holds 500 entries once populateAdapter has run.
                if(!templates.isEmpty()){
                    // The challenge host is checked first, and any other host falls through to the
                    // post activity cast. Both branches pass the same four getters in the same
                    // order.
                    if (getActivity() instanceof NewChallengeEntryPublishActivity) ((NewChallengeEntryPublishActivity) getActivity()).applyDesign(templates.get(position).getWidth(), templates.get(position).getHeight(), templates.get(position).getLabel(), templates.get(position).getIndex());
                    else ((NewPostPublishActivity) getActivity()).applyDesign(
                            templates.get(position).getWidth(),
                            templates.get(position).getHeight(),
                            templates.get(position).getLabel(),
                            templates.get(position).getIndex()
                    );
                }
            }
        }));

        return view;
    }

    /**
     * Each channel 100..249.
     */
    public int randomMidColor() {
        Random random = new Random();
        int r = random.nextInt(150) + 100;
        int g = random.nextInt(150) + 100;
        int b = random.nextInt(150) + 100;
        return Color.rgb(r, g, b);
    }

    /**
     * Each channel 128..255.
     */
    public int randomBrightColor() {
        Random random = new Random();
        int r = random.nextInt(128) + 128;
        int g = random.nextInt(128) + 128;
        int b = random.nextInt(128) + 128;
        return Color.rgb(r, g, b);
    }

    /**
     * Picks a uniform point on the line between the two colors, interpolating each channel, so
     * alpha stays FF and red, green and blue each stay between the endpoints' values.
     */
    public int randomTanColor() {
        int start = Color.parseColor("#C19A6B");
        int end = Color.parseColor("#E9D3B3");

        // Math.random() lies in [0, 1), so a ratio of 0 returns the start color exactly. For a
        // ratio of 0.5, the red channel blends 193 and 233 to 213.
        int randomValue = androidx.core.graphics.ColorUtils.blendARGB(start, end, (float) Math.random());

        return randomValue;
    }

    /**
     * Each channel 200..255.
     */
    public int randomPaleColor() {
        Random random = new Random();
        int r = random.nextInt(56) + 200;
        int g = random.nextInt(56) + 200;
        int b = random.nextInt(56) + 200;
        return Color.rgb(r, g, b);
    }

    /**
     * nextInt(8) yields 0..7; 0 and 2 fall to the default, so Raleway comes up for two of the
     * eight values.
     */
    public String randomFontPath() {
        // Uses the shared field, unlike the color helpers, which each build a fresh Random.
        int randomInt = random.nextInt(8);

        String path;
        switch (randomInt) {
            case 1:
                path = "fonts/Caviar-Dreams/Caviar_Dreams_Bold.ttf";
                break;
            case 3:
                path = "fonts/Typewriter/TOXICA__.TTF";
                break;
            case 4:
                path = "fonts/montserrat/Montserrat-Regular.otf";
                break;
            case 5:
                path = "fonts/Handwriting/Sue Ellen Francisco.ttf";
                break;
            case 6:
                path = "fonts/Handwriting/Heart.ttf";
                break;
            case 7:
                path = "fonts/Quicksand/Quicksand-Regular.otf";
                break;
            default:
                path = "fonts/Raleway/Raleway-Regular.ttf";
                break;
        }
        return path;
    }

    /**
     * nextInt(20) yields 0..19, each with a 1 in 20 chance. Each case fixes the two colors,
     * whether the third argument comes from randomSampleWord or randomFontPath, and what goes into
     * setIndex: a constant, -1 or a random color from the helpers.
     */
    public Badge createRandomTemplate() {
        // Draws from the shared field. nextInt(20) gives 0 to 19, and that number selects the
        // branch below.
        int randomCase = random.nextInt(20);

        final Badge template;
        switch (randomCase){
            case 0:
                template =  new Badge(
                        randomMidColor(),
                        randomDarkColor(),
                        randomSampleWord(),
                        randomWord()
                );
                // The same constant goes to setIndex in cases 0, 1, 5, 6, 10, 11, 17 and 18. Other
                // cases set a helper color or -1 instead.
                template.setIndex(16185078);
                break;
            case 1:
                template =  new Badge(
                        randomDarkColor(),
                        randomMidColor(),
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 2:
                template =  new Badge(
                        randomDarkColor(),
                        randomDarkColor(),
                        randomFontPath(),
                        randomWord()
                );
                // From here through case 4, setIndex takes a random color from a helper instead of
                // the constant. Cases 2 and 3 use bright and mid colors, and case 4 uses a dark
                // one.
                template.setIndex(randomBrightColor());
                break;
            case 3:
                template =  new Badge(
                        randomDarkColor(),
                        randomDarkColor(),
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(randomMidColor());
                break;
            case 4:
                template =  new Badge(
                        randomMidColor(),
                        randomMidColor(),
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(randomDarkColor());
                break;
            case 5:
                template =  new Badge(
                        Color.BLACK,
                        randomBrightColor(),
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 6:
                template =  new Badge(
                        Color.BLACK,
                        randomLightColor(),
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 7:
                template = new Badge(
                        Color.BLACK,
                        randomBrightColor(),
                        randomSampleWord(),
                        randomWord()
                );
                // Cases 7, 8 and 9 take a pale color for setIndex, with channels from 200 to 255.
                template.setIndex(randomPaleColor());
                break;
            case 8:
                template =  new Badge(
                        Color.BLACK,
                        randomLightColor(),
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(randomPaleColor());
                break;
            case 9:
                template = new Badge(
                        Color.BLACK,
                        Color.WHITE,
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(randomPaleColor());
                break;
            case 10:
                template =  new Badge(
                        Color.BLACK,
                        Color.WHITE,
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 11:
                template = new Badge(
                        Color.WHITE,
                        Color.BLACK,
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 12:
                template =  new Badge(
                        Color.WHITE,
                        randomBrightColor(),
                        randomFontPath(),
                        randomWord()
                );
                // Cases 12, 13 and 14 take a muted color for setIndex, with channels from 64 to
                // 127.
                template.setIndex(randomMutedColor());
                break;
            case 13:
                template =  new Badge(
                        Color.WHITE,
                        randomLightColor(),
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(randomMutedColor());
                break;
            case 14:
                template = new Badge(
                        Color.WHITE,
                        Color.WHITE,
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(randomMutedColor());
                break;
            case 15:
                template =  new Badge(Color.WHITE,
                        Color.WHITE,
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(randomDarkColor());
                break;
            case 16:
                template =  new Badge(
                        Color.WHITE,
                        Color.WHITE,
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(randomBrightColor());
                break;
            case 17:
                template =  new Badge(
                        Color.BLACK,
                        randomTanColor(),
                        randomSampleWord(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 18:
                template =  new Badge(
                        Color.WHITE,
                        randomMutedColor(),
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
            case 19:
                template =  new Badge(
                        Color.BLACK, randomLightColor(),
                        randomSampleWord(),
                        randomWord()
                );
                // This is the only case that sets -1 as the index.
                template.setIndex(-1);
                break;
            case 20:
                template =  new Badge(
                        Color.BLACK,
                        Color.BLACK,
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(randomLightColor());
                break;
            default:
                template =  new Badge(
                        randomMidColor(),
                        randomDarkColor(),
                        randomFontPath(),
                        randomWord()
                );
                template.setIndex(16185078);
                break;
        }

        // template is final and is assigned exactly once on every path through the switch,
        // including default, so it is definitely assigned here.
        return template;
    }

    /**
     * Each channel 64..127.
     */
    public int randomMutedColor() {
        Random random = new Random();
        int r = random.nextInt(64) + 64;
        int g = random.nextInt(64) + 64;
        int b = random.nextInt(64) + 64;
        return Color.rgb(r, g, b);
    }

    /**
     * Uniform pick from FontPaths.fontPaths; an empty array makes nextInt throw
     * IllegalArgumentException.
     */
    public String randomSampleWord() {
        Random random = new Random();
        String[] fontPaths = FontPaths.fontPaths;
        // nextInt(length) returns 0 to length - 1, so the index always stays within the array.
        int randomIndex = random.nextInt(fontPaths.length);
        return fontPaths[randomIndex];
    }
}
