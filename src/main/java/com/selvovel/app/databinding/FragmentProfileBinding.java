/*
 * Gives typed, non-null access to the views of the fragment_profile layout, whose root must be a
 * NestedScrollView. Callers either inflate the layout through one of the two inflate methods or
 * hand an existing hierarchy to bind, and both paths end in bind, which looks up every required
 * child by id in a fixed order. Only when all lookups succeed does bind call the private
 * constructor, which stores each view in a final field, so a returned binding never holds a null
 * view. A missing child stops the lookups at the first gap and raises an exception naming that id
 * instead of returning a partial binding.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.selvovel.app.R;
import com.selvovel.app.view.PendantView;
import com.selvovel.app.view.WeekChartView;

/**
 * Immutable holder: instances exist only through bind, and every reference is fixed at
 * construction, so a binding stays tied to the one view hierarchy it was built from; binding
 * another inflated copy yields a new instance rather than updating this one.
 */
public final class FragmentProfileBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which meets the ViewBinding contract with the
     * narrower NestedScrollView return type so callers can use scroll methods without a cast.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Every public field below is final and set only by the constructor, each referring to the
     * view whose layout id has the same name; since bind is the only caller of that constructor
     * and rejects any null lookup, none of these fields is ever null on a live instance.
     */
    @NonNull
    public final ImageView avatar;

    @NonNull
    public final FrameLayout avatarBox;

    @NonNull
    public final TextView avatarLetter;

    @NonNull
    public final TextView btnGoal;

    @NonNull
    public final TextView btnLogout;

    @NonNull
    public final TextView btnReport;

    /**
     * Stored as found; neither its max nor its progress is set anywhere in this class.
     */
    @NonNull
    public final ProgressBar goalBar;

    @NonNull
    public final PendantView pendant;

    /**
     * The LinearLayout fields are plain containers as far as this class goes: no click listeners,
     * visibility or children are changed here, so all behaviour attached to them comes from the
     * caller.
     */
    @NonNull
    public final LinearLayout rowAdaptive;

    @NonNull
    public final LinearLayout rowAuto;

    @NonNull
    public final LinearLayout rowBgStyle;

    @NonNull
    public final LinearLayout rowCache;

    @NonNull
    public final LinearLayout rowChat;

    @NonNull
    public final LinearLayout rowClear;

    @NonNull
    public final LinearLayout rowIntro;

    @NonNull
    public final LinearLayout rowMotion;

    @NonNull
    public final LinearLayout rowNavStyle;

    @NonNull
    public final LinearLayout rowNoisy;

    @NonNull
    public final LinearLayout rowPalette;

    @NonNull
    public final LinearLayout rowPet;

    @NonNull
    public final LinearLayout rowPetStyle;

    @NonNull
    public final LinearLayout rowQuality;

    @NonNull
    public final LinearLayout rowSpeed;

    @NonNull
    public final LinearLayout rowTheme;

    @NonNull
    public final LinearLayout rowTitle;

    @NonNull
    public final LinearLayout rowUpdate;

    @NonNull
    public final LinearLayout rowVoice;

    @NonNull
    public final LinearLayout rowVolume;

    @NonNull
    public final TextView sub;

    /**
     * The six MaterialSwitch fields start with whatever checked state the layout declares, because
     * this class sets neither values nor listeners on them.
     */
    @NonNull
    public final MaterialSwitch swAdaptive;

    @NonNull
    public final MaterialSwitch swAuto;

    @NonNull
    public final MaterialSwitch swLight;

    @NonNull
    public final MaterialSwitch swMotion;

    @NonNull
    public final MaterialSwitch swNoisy;

    @NonNull
    public final MaterialSwitch swPet;

    /**
     * The TextView fields are bare references with no text or handlers applied here; btnGoal,
     * btnLogout and btnReport above are also TextView, not Button, so any click handling has to be
     * set on them directly.
     */
    @NonNull
    public final TextView tvBgStyle;

    @NonNull
    public final TextView tvCache;

    @NonNull
    public final TextView tvChatState;

    @NonNull
    public final TextView tvCheckUpdate;

    @NonNull
    public final TextView tvFav;

    @NonNull
    public final TextView tvGoal;

    @NonNull
    public final TextView tvGoalPct;

    @NonNull
    public final TextView tvIntroSkip;

    @NonNull
    public final TextView tvNavStyle;

    @NonNull
    public final TextView tvPalette;

    @NonNull
    public final TextView tvPetStyle;

    @NonNull
    public final TextView tvQuality;

    @NonNull
    public final TextView tvReportHint;

    @NonNull
    public final TextView tvSpeed;

    @NonNull
    public final TextView tvStreak;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvTitleName;

    @NonNull
    public final TextView tvTotal;

    @NonNull
    public final TextView tvUserName;

    @NonNull
    public final TextView tvVersion;

    @NonNull
    public final TextView tvVoice;

    @NonNull
    public final TextView tvVolumeBoost;

    @NonNull
    public final TextView tvWeek;

    /**
     * WeekChartView and PendantView are app view classes; bind only needs the views found under
     * those ids to be of exactly these types, or at least subclasses of them.
     */
    @NonNull
    public final WeekChartView weekChart;

    /**
     * Private so the only way to build an instance is bind, which has already checked every
     * argument for null. The parameter order must match the argument list in bind exactly: many
     * parameters share a type, so swapping two, for example tvGoal with tvGoalPct, would still
     * compile but wire each field to the other view.
     */
    private FragmentProfileBinding(@NonNull NestedScrollView rootView, @NonNull ImageView avatar,
            @NonNull FrameLayout avatarBox, @NonNull TextView avatarLetter, @NonNull TextView btnGoal,
            @NonNull TextView btnLogout, @NonNull TextView btnReport, @NonNull ProgressBar goalBar,
            @NonNull PendantView pendant, @NonNull LinearLayout rowAdaptive, @NonNull LinearLayout rowAuto,
            @NonNull LinearLayout rowBgStyle, @NonNull LinearLayout rowCache, @NonNull LinearLayout rowChat,
            @NonNull LinearLayout rowClear, @NonNull LinearLayout rowIntro, @NonNull LinearLayout rowMotion,
            @NonNull LinearLayout rowNavStyle, @NonNull LinearLayout rowNoisy, @NonNull LinearLayout rowPalette,
            @NonNull LinearLayout rowPet, @NonNull LinearLayout rowPetStyle, @NonNull LinearLayout rowQuality,
            @NonNull LinearLayout rowSpeed, @NonNull LinearLayout rowTheme, @NonNull LinearLayout rowTitle,
            @NonNull LinearLayout rowUpdate, @NonNull LinearLayout rowVoice, @NonNull LinearLayout rowVolume,
            @NonNull TextView sub, @NonNull MaterialSwitch swAdaptive, @NonNull MaterialSwitch swAuto,
            @NonNull MaterialSwitch swLight, @NonNull MaterialSwitch swMotion, @NonNull MaterialSwitch swNoisy,
            @NonNull MaterialSwitch swPet, @NonNull TextView tvBgStyle, @NonNull TextView tvCache,
            @NonNull TextView tvChatState, @NonNull TextView tvCheckUpdate, @NonNull TextView tvFav,
            @NonNull TextView tvGoal, @NonNull TextView tvGoalPct, @NonNull TextView tvIntroSkip,
            @NonNull TextView tvNavStyle, @NonNull TextView tvPalette, @NonNull TextView tvPetStyle,
            @NonNull TextView tvQuality, @NonNull TextView tvReportHint, @NonNull TextView tvSpeed,
            @NonNull TextView tvStreak, @NonNull TextView tvTitle, @NonNull TextView tvTitleName,
            @NonNull TextView tvTotal, @NonNull TextView tvUserName, @NonNull TextView tvVersion,
            @NonNull TextView tvVoice, @NonNull TextView tvVolumeBoost, @NonNull TextView tvWeek,
            @NonNull WeekChartView weekChart) {
        // Plain assignments with no checks: the non-null guarantee rests entirely on bind having
        // broken out on any null before it reaches this constructor.
        this.rootView = rootView;
        this.avatar = avatar;
        this.avatarBox = avatarBox;
        this.avatarLetter = avatarLetter;
        this.btnGoal = btnGoal;
        this.btnLogout = btnLogout;
        this.btnReport = btnReport;
        this.goalBar = goalBar;
        this.pendant = pendant;
        this.rowAdaptive = rowAdaptive;
        this.rowAuto = rowAuto;
        this.rowBgStyle = rowBgStyle;
        this.rowCache = rowCache;
        this.rowChat = rowChat;
        this.rowClear = rowClear;
        this.rowIntro = rowIntro;
        this.rowMotion = rowMotion;
        this.rowNavStyle = rowNavStyle;
        this.rowNoisy = rowNoisy;
        this.rowPalette = rowPalette;
        this.rowPet = rowPet;
        this.rowPetStyle = rowPetStyle;
        this.rowQuality = rowQuality;
        this.rowSpeed = rowSpeed;
        this.rowTheme = rowTheme;
        this.rowTitle = rowTitle;
        this.rowUpdate = rowUpdate;
        this.rowVoice = rowVoice;
        this.rowVolume = rowVolume;
        this.sub = sub;
        this.swAdaptive = swAdaptive;
        this.swAuto = swAuto;
        this.swLight = swLight;
        this.swMotion = swMotion;
        this.swNoisy = swNoisy;
        this.swPet = swPet;
        this.tvBgStyle = tvBgStyle;
        this.tvCache = tvCache;
        this.tvChatState = tvChatState;
        this.tvCheckUpdate = tvCheckUpdate;
        this.tvFav = tvFav;
        this.tvGoal = tvGoal;
        this.tvGoalPct = tvGoalPct;
        this.tvIntroSkip = tvIntroSkip;
        this.tvNavStyle = tvNavStyle;
        this.tvPalette = tvPalette;
        this.tvPetStyle = tvPetStyle;
        this.tvQuality = tvQuality;
        this.tvReportHint = tvReportHint;
        this.tvSpeed = tvSpeed;
        this.tvStreak = tvStreak;
        this.tvTitle = tvTitle;
        this.tvTitleName = tvTitleName;
        this.tvTotal = tvTotal;
        this.tvUserName = tvUserName;
        this.tvVersion = tvVersion;
        this.tvVoice = tvVoice;
        this.tvVolumeBoost = tvVolumeBoost;
        this.tvWeek = tvWeek;
        this.weekChart = weekChart;
    }

    /**
     * Returns the same stored root on every call; when inflate was called with attachToParent
     * false, this is the view the caller still has to add to a container itself.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflate(inflater, null, false): with no parent, the inflater creates no layout
     * params for the root, so the root's layout_ attributes have no effect until the caller adds
     * it to a container with its own params.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because addView is then
     * called on it with no null check.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is passed as false even when attaching is wanted, because with true
        // LayoutInflater returns the parent instead of the inflated root, and bind needs the
        // layout's own root; passing parent still lets the inflater build layout params that fit
        // that parent.
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        // Attaching here, after inflation, appends the root as the parent's last child and keeps
        // the layout params produced by the inflate call above.
        if (attachToParent) {
            parent.addView(root);
        }
        // When attachToParent is true the root is already in parent before bind runs, so if bind
        // throws, the view stays attached even though no binding is returned.
        return bind(root);
    }

    /**
     * Accepts any view whose hierarchy contains every required id, not only one built by inflate.
     * The root itself must be a NestedScrollView, since the constructor call casts it and would
     * throw ClassCastException otherwise, and the root's own id is never checked.
     */
    @NonNull
    public static FragmentProfileBinding bind(@NonNull View rootView) {
        // Any missing view leaves the block with its id set, and the error below reports it.
        int id;
        // The labeled block has a single normal exit, the return at its end, reached only when
        // every lookup succeeded; each break skips all later lookups. Example: if both rowChat and
        // tvWeek are absent, the break after rowChat fires first, so the error names only rowChat,
        // because lookups run in the order written here, not in layout order.
        missingId: {
            id = R.id.avatar;
            // findChildViewById searches the root's descendants by id and takes its result type
            // from the variable it is assigned to; if the view found has an unrelated class, the
            // implicit cast throws ClassCastException here instead of taking the break, so a type
            // change in the layout must be matched in this file.
            ImageView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            // Looked up on its own like every other id; nothing here checks that avatarBox
            // contains avatar or avatarLetter, so each only has to exist somewhere under the root.
            id = R.id.avatarBox;
            FrameLayout avatarBox = ViewBindings.findChildViewById(rootView, id);
            if (avatarBox == null) {
                break missingId;
            }

            id = R.id.avatarLetter;
            TextView avatarLetter = ViewBindings.findChildViewById(rootView, id);
            if (avatarLetter == null) {
                break missingId;
            }

            id = R.id.btnGoal;
            TextView btnGoal = ViewBindings.findChildViewById(rootView, id);
            if (btnGoal == null) {
                break missingId;
            }

            id = R.id.btnLogout;
            TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.btnReport;
            TextView btnReport = ViewBindings.findChildViewById(rootView, id);
            if (btnReport == null) {
                break missingId;
            }

            id = R.id.goalBar;
            ProgressBar goalBar = ViewBindings.findChildViewById(rootView, id);
            if (goalBar == null) {
                break missingId;
            }

            id = R.id.pendant;
            PendantView pendant = ViewBindings.findChildViewById(rootView, id);
            if (pendant == null) {
                break missingId;
            }

            id = R.id.rowAdaptive;
            LinearLayout rowAdaptive = ViewBindings.findChildViewById(rootView, id);
            if (rowAdaptive == null) {
                break missingId;
            }

            id = R.id.rowAuto;
            LinearLayout rowAuto = ViewBindings.findChildViewById(rootView, id);
            if (rowAuto == null) {
                break missingId;
            }

            id = R.id.rowBgStyle;
            LinearLayout rowBgStyle = ViewBindings.findChildViewById(rootView, id);
            if (rowBgStyle == null) {
                break missingId;
            }

            id = R.id.rowCache;
            LinearLayout rowCache = ViewBindings.findChildViewById(rootView, id);
            if (rowCache == null) {
                break missingId;
            }

            id = R.id.rowChat;
            LinearLayout rowChat = ViewBindings.findChildViewById(rootView, id);
            if (rowChat == null) {
                break missingId;
            }

            id = R.id.rowClear;
            LinearLayout rowClear = ViewBindings.findChildViewById(rootView, id);
            if (rowClear == null) {
                break missingId;
            }

            id = R.id.rowIntro;
            LinearLayout rowIntro = ViewBindings.findChildViewById(rootView, id);
            if (rowIntro == null) {
                break missingId;
            }

            id = R.id.rowMotion;
            LinearLayout rowMotion = ViewBindings.findChildViewById(rootView, id);
            if (rowMotion == null) {
                break missingId;
            }

            id = R.id.rowNavStyle;
            LinearLayout rowNavStyle = ViewBindings.findChildViewById(rootView, id);
            if (rowNavStyle == null) {
                break missingId;
            }

            id = R.id.rowNoisy;
            LinearLayout rowNoisy = ViewBindings.findChildViewById(rootView, id);
            if (rowNoisy == null) {
                break missingId;
            }

            id = R.id.rowPalette;
            LinearLayout rowPalette = ViewBindings.findChildViewById(rootView, id);
            if (rowPalette == null) {
                break missingId;
            }

            id = R.id.rowPet;
            LinearLayout rowPet = ViewBindings.findChildViewById(rootView, id);
            if (rowPet == null) {
                break missingId;
            }

            id = R.id.rowPetStyle;
            LinearLayout rowPetStyle = ViewBindings.findChildViewById(rootView, id);
            if (rowPetStyle == null) {
                break missingId;
            }

            id = R.id.rowQuality;
            LinearLayout rowQuality = ViewBindings.findChildViewById(rootView, id);
            if (rowQuality == null) {
                break missingId;
            }

            id = R.id.rowSpeed;
            LinearLayout rowSpeed = ViewBindings.findChildViewById(rootView, id);
            if (rowSpeed == null) {
                break missingId;
            }

            id = R.id.rowTheme;
            LinearLayout rowTheme = ViewBindings.findChildViewById(rootView, id);
            if (rowTheme == null) {
                break missingId;
            }

            id = R.id.rowTitle;
            LinearLayout rowTitle = ViewBindings.findChildViewById(rootView, id);
            if (rowTitle == null) {
                break missingId;
            }

            id = R.id.rowUpdate;
            LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
            if (rowUpdate == null) {
                break missingId;
            }

            id = R.id.rowVoice;
            LinearLayout rowVoice = ViewBindings.findChildViewById(rootView, id);
            if (rowVoice == null) {
                break missingId;
            }

            id = R.id.rowVolume;
            LinearLayout rowVolume = ViewBindings.findChildViewById(rootView, id);
            if (rowVolume == null) {
                break missingId;
            }

            // Same null check and break as every lookup; a view found under this id only has to be
            // a TextView, and any subclass passes.
            id = R.id.sub;
            TextView sub = ViewBindings.findChildViewById(rootView, id);
            if (sub == null) {
                break missingId;
            }

            id = R.id.swAdaptive;
            MaterialSwitch swAdaptive = ViewBindings.findChildViewById(rootView, id);
            if (swAdaptive == null) {
                break missingId;
            }

            id = R.id.swAuto;
            MaterialSwitch swAuto = ViewBindings.findChildViewById(rootView, id);
            if (swAuto == null) {
                break missingId;
            }

            id = R.id.swLight;
            MaterialSwitch swLight = ViewBindings.findChildViewById(rootView, id);
            if (swLight == null) {
                break missingId;
            }

            id = R.id.swMotion;
            MaterialSwitch swMotion = ViewBindings.findChildViewById(rootView, id);
            if (swMotion == null) {
                break missingId;
            }

            id = R.id.swNoisy;
            MaterialSwitch swNoisy = ViewBindings.findChildViewById(rootView, id);
            if (swNoisy == null) {
                break missingId;
            }

            id = R.id.swPet;
            MaterialSwitch swPet = ViewBindings.findChildViewById(rootView, id);
            if (swPet == null) {
                break missingId;
            }

            id = R.id.tvBgStyle;
            TextView tvBgStyle = ViewBindings.findChildViewById(rootView, id);
            if (tvBgStyle == null) {
                break missingId;
            }

            id = R.id.tvCache;
            TextView tvCache = ViewBindings.findChildViewById(rootView, id);
            if (tvCache == null) {
                break missingId;
            }

            id = R.id.tvChatState;
            TextView tvChatState = ViewBindings.findChildViewById(rootView, id);
            if (tvChatState == null) {
                break missingId;
            }

            id = R.id.tvCheckUpdate;
            TextView tvCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckUpdate == null) {
                break missingId;
            }

            id = R.id.tvFav;
            TextView tvFav = ViewBindings.findChildViewById(rootView, id);
            if (tvFav == null) {
                break missingId;
            }

            id = R.id.tvGoal;
            TextView tvGoal = ViewBindings.findChildViewById(rootView, id);
            if (tvGoal == null) {
                break missingId;
            }

            id = R.id.tvGoalPct;
            TextView tvGoalPct = ViewBindings.findChildViewById(rootView, id);
            if (tvGoalPct == null) {
                break missingId;
            }

            id = R.id.tvIntroSkip;
            TextView tvIntroSkip = ViewBindings.findChildViewById(rootView, id);
            if (tvIntroSkip == null) {
                break missingId;
            }

            id = R.id.tvNavStyle;
            TextView tvNavStyle = ViewBindings.findChildViewById(rootView, id);
            if (tvNavStyle == null) {
                break missingId;
            }

            id = R.id.tvPalette;
            TextView tvPalette = ViewBindings.findChildViewById(rootView, id);
            if (tvPalette == null) {
                break missingId;
            }

            id = R.id.tvPetStyle;
            TextView tvPetStyle = ViewBindings.findChildViewById(rootView, id);
            if (tvPetStyle == null) {
                break missingId;
            }

            id = R.id.tvQuality;
            TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
            if (tvQuality == null) {
                break missingId;
            }

            id = R.id.tvReportHint;
            TextView tvReportHint = ViewBindings.findChildViewById(rootView, id);
            if (tvReportHint == null) {
                break missingId;
            }

            id = R.id.tvSpeed;
            TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeed == null) {
                break missingId;
            }

            id = R.id.tvStreak;
            TextView tvStreak = ViewBindings.findChildViewById(rootView, id);
            if (tvStreak == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tvTitleName;
            TextView tvTitleName = ViewBindings.findChildViewById(rootView, id);
            if (tvTitleName == null) {
                break missingId;
            }

            id = R.id.tvTotal;
            TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
            if (tvTotal == null) {
                break missingId;
            }

            id = R.id.tvUserName;
            TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
            if (tvUserName == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            id = R.id.tvVoice;
            TextView tvVoice = ViewBindings.findChildViewById(rootView, id);
            if (tvVoice == null) {
                break missingId;
            }

            id = R.id.tvVolumeBoost;
            TextView tvVolumeBoost = ViewBindings.findChildViewById(rootView, id);
            if (tvVolumeBoost == null) {
                break missingId;
            }

            id = R.id.tvWeek;
            TextView tvWeek = ViewBindings.findChildViewById(rootView, id);
            if (tvWeek == null) {
                break missingId;
            }

            // Last lookup; reaching the return below means all 59 child views were found and each
            // holds a non-null value.
            id = R.id.weekChart;
            WeekChartView weekChart = ViewBindings.findChildViewById(rootView, id);
            if (weekChart == null) {
                break missingId;
            }

            // The cast runs only after all lookups, so a hierarchy that lacks a child reports the
            // missing id even when its root is also of the wrong type.
            return new FragmentProfileBinding((NestedScrollView) rootView, avatar, avatarBox, avatarLetter, btnGoal,
                    btnLogout, btnReport, goalBar, pendant, rowAdaptive, rowAuto, rowBgStyle, rowCache, rowChat,
                    rowClear, rowIntro, rowMotion, rowNavStyle, rowNoisy, rowPalette, rowPet, rowPetStyle, rowQuality,
                    rowSpeed, rowTheme, rowTitle, rowUpdate, rowVoice, rowVolume, sub, swAdaptive, swAuto, swLight,
                    swMotion, swNoisy, swPet, tvBgStyle, tvCache, tvChatState, tvCheckUpdate, tvFav, tvGoal, tvGoalPct,
                    tvIntroSkip, tvNavStyle, tvPalette, tvPetStyle, tvQuality, tvReportHint, tvSpeed, tvStreak, tvTitle,
                    tvTitleName, tvTotal, tvUserName, tvVersion, tvVoice, tvVolumeBoost, tvWeek, weekChart);
        }
        // getResourceName turns the numeric id into its package:type/entry form; an absent
        // avatarBox, for example, gives a name ending in id/avatarBox. An id these resources don't
        // know would make this call throw Resources.NotFoundException before the message is built.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null keeps bind's NonNull contract, so callers never need
        // a null check but must catch this exception if they may bind an incomplete hierarchy.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
