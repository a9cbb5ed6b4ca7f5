package com.jallafen.android.common.utils;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.account.ProgressPhotosFragment;
import com.jallafen.android.common.fragments.conversations.ConversationFragmentLegacy;
import com.jallafen.android.common.fragments.conversations.ConversationsFragmentLegacy;
import com.jallafen.android.common.fragments.dashboard.DashboardFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragmentLegacy;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.fragments.plans.PlanFragmentLegacy;
import com.jallafen.android.common.fragments.plans.PlanStartFragmentLegacy;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragmentLegacy;
import com.jallafen.android.common.fragments.plans.PlansFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragmentLegacy;
import com.jallafen.android.common.fragments.workouts.WorkoutSelectorFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Settings;
import com.fuzz.android.activities.WrappingUtils;
import com.fuzz.android.util.ClassUtil;
import com.fuzz.android.util.NullUtils;
import com.google.common.primitives.Longs;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to abstract the navigation between different activities and fragments using deep-links
 */
public class NavigationMediator {

    @Deprecated
    public static boolean navigate(@NonNull Intent activityIntent, @NonNull String url, Boolean allowWeb){
        // The app name becomes the title of any web page this route opens.
        String title = Application.getInstance().getString(R.string.app_name);
        // Activity, conversation, message and settings links require a logged-in user, and so do
        // the plan lists, workout edits and plan workouts, whose screens are given the user's id
        boolean requiresLogin = url.indexOf("/activity") > -1;
        requiresLogin = requiresLogin || (url.indexOf("wtcom://conversations") > -1);
        requiresLogin = requiresLogin || (url.indexOf("wtcom://messages") > -1);
        requiresLogin = requiresLogin || (url.indexOf("/settings") > -1);
        // endsWith limits this test to the list pages, so a single plan such as ".../plans/7" or
        // ".../plans/7/start" stays public.
        requiresLogin = requiresLogin || url.endsWith("/plans") || url.endsWith("/workout-plans") || url.endsWith("/user-plans");
        requiresLogin = requiresLogin || (url.indexOf("/workouts/") > -1 && url.endsWith("/edit")) || (url.indexOf("/plan-workouts/") > -1);
        // isPublic is the inverse of requiresLogin, so a private link with no logged-in user makes
        // the delegate return false before it touches the intent.
        return navigate(activityIntent, url, title, !requiresLogin, allowWeb);
    }


    /**
     * Passes a null title and isPublic false, so every link through this overload needs a
     * logged-in user; without one the delegate shows the login dialog and returns false. Because
     * the title is null, web pages fall back to the app name.
     */
    @Deprecated
    public static boolean navigate(@NonNull MainActivity activity, @NonNull String url, Boolean allowWeb){
        return navigate(activity, url, null, false, allowWeb);
    }

    /**
     * Fills the given intent's extras for the first matching route and reports whether it did. It
     * returns false, with nothing written, when a private link has no logged-in user, when a
     * numeric id segment fails to parse, or when no route matches and either allowWeb is false or
     * the URL lies off the main site. Matched routes use the same keys: "fragment_load" with the
     * screen's class name, "$tag" with a fragment tag from resources, and "fragment_extras" with
     * the screen's arguments. The list and user-plans routes write no tag, and progress-photos
     * writes nothing at all.
     */
    @Deprecated
    public static boolean navigate(@NonNull Intent intent, @NonNull String url, String title, Boolean isPublic, Boolean allowWeb){
        // A missing isPublic counts as private, so the login check below applies.
        if (isPublic == null){
            isPublic = false;
        }
        // Runs before any parsing, so an anonymous user gets false for a private link in either
        // spelling.
        if (!isPublic && (User.currentUser() == null)){
            return false;
        }


        Boolean isHandled = false;
        Context context = Application.getInstance();
        // The base URL is read on each call, so matching follows whatever Settings returns at that
        // moment.
        String baseUrl = Settings.webBaseUrl();

        // String.replace swaps every occurrence of the base URL. A URL already in wtcom form, or
        // on another host, passes through unchanged and reaches the branches below as it is.
        String convertedUrl = url.replace(baseUrl, "wtcom:/");

        if (convertedUrl.equals("wtcom://dashboard")||convertedUrl.equals("wtcom:///")||convertedUrl.equals("wtcom://")){
            isHandled = true;
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(DashboardFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_dashboard));
        }else if (convertedUrl.equals("wtcom://exercises")){
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ExerciseHomeFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_exercises));

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://exercises/")){

            // The last segment is passed on as text with no numeric check, so any non-empty
            // segment opens the exercise screen.
            String exerciseIdOrSlug = getLastPathComponentFromUrl(convertedUrl);
            Bundle data = new Bundle();
            data.putString("exerciseIdOrSlug", exerciseIdOrSlug);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ExerciseFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_exercise));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://plans/") && convertedUrl.endsWith("/start")){

            String[] paths = convertedUrl.split("/");
            String identifier = paths[paths.length -2];

            Bundle data = new Bundle();
            data.putString("planIdOrSlug", identifier);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(PlanStartFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_start_plan));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://plans/") || convertedUrl.startsWith("wtcom://workout-plans/")){
            String planIdOrSlug = getLastPathComponentFromUrl(convertedUrl);
            Bundle data = new Bundle();
            data.putString("planIdOrSlug", planIdOrSlug);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(PlanFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_plan));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.equals("wtcom://plans") || convertedUrl.equals("wtcom://workout-plans")){
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(PlansFragment.class));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.equals("wtcom://user-plans")){
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(UserPlansFragment.class));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.equals("wtcom://groups")){
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(GroupsFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_my_groups));

            isHandled = true;
        }else if (convertedUrl.equals("wtcom://conversations") || convertedUrl.equals("wtcom://messages")){

            // The conversations and messages spellings open the same list.
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ConversationsFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_conversations));

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://conversations/") || convertedUrl.startsWith("wtcom://messages/")) {
            // Conversation IDs must be numeric. A slug or an empty segment rejects the link.
            Long conversationId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (conversationId == null) return false;
            Bundle data = new Bundle();
            data.putLong("conversationId", conversationId);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ConversationFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_conversation));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.equals("wtcom://settings")) {
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(SettingsFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_settings));

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://workouts/") && convertedUrl.endsWith("/edit")){
            String[] paths = convertedUrl.split("/");
            Long userWorkoutId = Longs.tryParse(paths[paths.length - 2]);
            if (userWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("userWorkoutId", userWorkoutId);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(LogWorkoutFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_log_workout));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://workouts/")){
            Long userWorkoutId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (userWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putBoolean("showsCloseButton", false);
            data.putBoolean("showsEditButton", true);
            data.putLong("userWorkoutId", userWorkoutId);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(UserWorkoutFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_workout_details));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://plan-workouts/") && convertedUrl.endsWith("/log")){
            String[] paths = convertedUrl.split("/");
            Long planWorkoutId = Longs.tryParse(paths[paths.length - 2]);
            if (planWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("planWorkoutId", planWorkoutId);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(LogWorkoutFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_log_workout));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }else if (convertedUrl.startsWith("wtcom://plan-workouts/")){
            // Any other plan-workout path opens that workout's screen with shouldShowOptions set;
            // its last segment must be numeric.
            Long planWorkoutId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (planWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("planWorkoutId", planWorkoutId);
            data.putBoolean("shouldShowOptions", true);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(PlanWorkoutFragmentLegacy.class));
            intent.putExtra("$tag", context.getString(R.string.tag_plan_workout));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        } else if (convertedUrl.equals("wtcom://progress-photos")) {
            // Not supported.
            isHandled = true;
        }
        else if (allowWeb){
            String webURL = convertedUrl.replace("wtcom:/", baseUrl);

            // Only handle URLs that begin with the Main Site
            if (!webURL.startsWith(baseUrl)){
                return false;
            }

            String webTitle;
            // isEmpty treats both null and "" as missing and falls back to the app name.
            if (StringUtils.isEmpty(title)){
                webTitle = context.getString(R.string.app_name);
            }else{
                webTitle = title;
            }

            Bundle data = new Bundle();
            data.putString("Title", webTitle);
            data.putString("Url", webURL);
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(WebFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_web));
            intent.putExtra("fragment_extras", data);

            isHandled = true;
        }


        // False here means nothing matched and allowWeb was false; the web branch and every
        // matched route have already set true or returned.
        return isHandled;
    }

    /**
     * This mirrors navigate but returns a fragment with its arguments already set. It returns null
     * when nothing matches, when an id segment is not a number, or when allowWeb is false for an
     * unmatched URL. It checks no login itself, so branches that read the current user need a
     * logged-in caller.
     */
    public static Fragment fragmentForUrl(@NonNull String url, Boolean allowWeb){
        Context context = Application.getInstance();
        String baseUrl = Settings.webBaseUrl();

        // Same rewrite as in navigate, so the routes below accept the web and wtcom forms alike.
        String convertedUrl = url.replace(baseUrl, "wtcom:/");

        // The dashboard and the other argument-free screens are returned without a bundle.
        if (convertedUrl.equals("wtcom://dashboard")||convertedUrl.equals("wtcom:///")||convertedUrl.equals("wtcom://")){
            return new DashboardFragment();
        }else if (convertedUrl.equals("wtcom://exercises")){
            return new ExerciseHomeFragmentLegacy();
        }else if (convertedUrl.startsWith("wtcom://exercises/")){
            String exerciseIdOrSlug = getLastPathComponentFromUrl(convertedUrl);
            Bundle data = new Bundle();
            data.putString("exerciseIdOrSlug", exerciseIdOrSlug);

            ExerciseFragment exerciseFragment = new ExerciseFragment();
            exerciseFragment.setArguments(data);
            return exerciseFragment;
        }else if (convertedUrl.startsWith("wtcom://plans/") && convertedUrl.endsWith("/start")){
            // The identifier is the segment before "start", taken the same way as in navigate.
            String[] paths = convertedUrl.split("/");
            String identifier = paths[paths.length -2];
            Bundle data = new Bundle();
            data.putString("planIdOrSlug", identifier);

            PlanStartFragmentLegacy planStartFragment = new PlanStartFragmentLegacy();
            planStartFragment.setArguments(data);
            return planStartFragment;
        }else if (convertedUrl.equals("wtcom://plans") || convertedUrl.equals("wtcom://workout-plans")){
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            PlansFragment plansFragment = new PlansFragment();
            plansFragment.setArguments(data);
            return plansFragment;
        }else if (convertedUrl.equals("wtcom://workout-selector") && User.currentUser() != null){
            // This route exists only here and in the activity overload. With no logged-in user its
            // condition fails, and the URL falls through to the later branches, ending in the web
            // fallback or null.
            Bundle data = new Bundle();
            data.putSerializable("date", LocalDate.now());
            data.putSerializable("userId", User.currentUser().getUserId());
            WorkoutSelectorFragment workoutSelectorFragment = new WorkoutSelectorFragment();
            workoutSelectorFragment.setArguments(data);
            return workoutSelectorFragment;
        }else if (convertedUrl.startsWith("wtcom://plans/") || convertedUrl.startsWith("wtcom://workout-plans/")){
            // Comes after the start route and the exact list routes, so only single-plan paths
            // arrive here.
            String planIdOrSlug = getLastPathComponentFromUrl(convertedUrl);
            Bundle data = new Bundle();
            data.putString("planIdOrSlug", planIdOrSlug);

            PlanFragmentLegacy planFragment = new PlanFragmentLegacy();
            planFragment.setArguments(data);
            return planFragment;
        }else if (convertedUrl.equals("wtcom://user-plans")){
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());

            UserPlansFragment userPlansFragment = new UserPlansFragment();
            userPlansFragment.setArguments(data);
            return userPlansFragment;
        }else if (convertedUrl.equals("wtcom://groups")){
            return new GroupsFragment();
        }else if (convertedUrl.equals("wtcom://conversations") || convertedUrl.equals("wtcom://messages")){
            return new ConversationsFragmentLegacy();
        }else if (convertedUrl.startsWith("wtcom://conversations/") || convertedUrl.startsWith("wtcom://messages/")) {
            // A non-numeric last segment returns null.
            Long conversationId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (conversationId == null) return null;
            Bundle data = new Bundle();
            data.putLong("conversationId", conversationId);

            ConversationFragmentLegacy conversationFragment = new ConversationFragmentLegacy();
            conversationFragment.setArguments(data);
            return conversationFragment;
        }else if (convertedUrl.equals("wtcom://settings")) {
            return new SettingsFragment();
        }else if (convertedUrl.startsWith("wtcom://workouts/") && convertedUrl.endsWith("/edit")){
            String[] paths = convertedUrl.split("/");
            Long userWorkoutId = Longs.tryParse(paths[paths.length - 2]);
            if (userWorkoutId == null) return null;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putLong("userWorkoutId", userWorkoutId);

            LogWorkoutFragment logWorkoutFragment = new LogWorkoutFragment();
            logWorkoutFragment.setArguments(data);
            return logWorkoutFragment;
        }else if (convertedUrl.startsWith("wtcom://workouts/")){
            // Same last-segment parse as in navigate; a non-numeric segment returns null.
            Long userWorkoutId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (userWorkoutId == null) return null;
            Bundle data = new Bundle();
            data.putBoolean("showsCloseButton", false);
            data.putBoolean("showsEditButton", true);
            data.putLong("userWorkoutId", userWorkoutId);

            UserWorkoutFragmentLegacy userWorkoutFragment = new UserWorkoutFragmentLegacy();
            userWorkoutFragment.setArguments(data);
            return userWorkoutFragment;
        }else if (convertedUrl.startsWith("wtcom://plan-workouts/") && convertedUrl.endsWith("/log")){
            // Same second-to-last parse as the edit route; the logger is dated today.
            String[] paths = convertedUrl.split("/");
            Long planWorkoutId = Longs.tryParse(paths[paths.length - 2]);
            if (planWorkoutId == null) return null;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("planWorkoutId", planWorkoutId);

            LogWorkoutFragment logWorkoutFragment = new LogWorkoutFragment();
            logWorkoutFragment.setArguments(data);
            return logWorkoutFragment;
        }else if (convertedUrl.startsWith("wtcom://plan-workouts/")){
            // Other plan-workout paths open the workout screen with options shown, keyed by the
            // numeric last segment.
            Long planWorkoutId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (planWorkoutId == null) return null;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("planWorkoutId", planWorkoutId);
            data.putBoolean("shouldShowOptions", true);

            PlanWorkoutFragmentLegacy planWorkoutFragment = new PlanWorkoutFragmentLegacy();
            planWorkoutFragment.setArguments(data);
            return planWorkoutFragment;
        } else if (convertedUrl.equals("wtcom://progress-photos")) {
            // navigate treats this route as a no-op, but here it opens the progress photos screen
            // for the current user.
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());

            ProgressPhotosFragment progressPhotosFragment = new ProgressPhotosFragment();
            progressPhotosFragment.setArguments(data);
            return progressPhotosFragment;
        }else if (allowWeb){
            // Same reverse rewrite and main-site check as in navigate.
            String webURL = convertedUrl.replace("wtcom:/", baseUrl);

            // Only handle URLs that begin with the Main Site
            if (!webURL.startsWith(baseUrl)){
                return null;
            }

            // There is no title parameter here, so web pages always carry the app name as their
            // title.
            String webTitle = context.getString(R.string.app_name);
            Bundle data = new Bundle();
            data.putString("Title", webTitle);
            data.putString("Url", webURL);

            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(data);
            return webFragment;
        }

        // Reached when nothing matched and allowWeb is false.
        return null;
    }

    /**
     * Chooses how an event is logged. Entry type "video" opens a web page for the event's object;
     * any other type opens LogWorkoutFragment with the object id under "planWorkoutId". For object
     * id 42, the web URL is the base URL, then
     * "/a/app-webviews/workout-plans/video-workout/42/?date=", then the selected date as two-digit
     * month, two-digit day and four-digit year separated by slashes. The web fragment receives
     * only "Url" and no "Title".
     */
    public static Fragment getLogger(Event event, Long userId, LocalDate selectedDate) {
        if(event.entryType().equals("video")) {
            String date = selectedDate.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            String url = Settings.webBaseUrl() + "/a/app-webviews/workout-plans/video-workout/" + event.getObjectId() + "/?date=" + date;

            Bundle data = new Bundle();
            data.putString("Url", url);

            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(data);
            return webFragment;
        } else {
            Bundle data = new Bundle();
            data.putLong("userId", userId);
            data.putSerializable("date", selectedDate);
            data.putLong("planWorkoutId", event.getObjectId());

            LogWorkoutFragment logWorkoutFragment = new LogWorkoutFragment();
            logWorkoutFragment.setArguments(data);
            return logWorkoutFragment;
        }
    }

    /**
     * Makes the same choice as the Event overload, keyed on the plan workout's id in both the
     * video URL and the "planWorkoutId" argument.
     */
    public static Fragment getLogger(PlanWorkout planWorkout, Long userId, LocalDate selectedDate) {
        if(planWorkout.getEntryType().equals("video")) {
            String date = selectedDate.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            String url = Settings.webBaseUrl() + "/a/app-webviews/workout-plans/video-workout/" + planWorkout.getPlanWorkoutId() + "/?date=" + date;

            Bundle data = new Bundle();
            data.putString("Url", url);

            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(data);
            return webFragment;
        } else {
            Bundle data = new Bundle();
            data.putLong("userId", userId);
            data.putSerializable("date", selectedDate);
            data.putLong("planWorkoutId", planWorkout.getPlanWorkoutId());

            LogWorkoutFragment logWorkoutFragment = new LogWorkoutFragment();
            logWorkoutFragment.setArguments(data);
            return logWorkoutFragment;
        }
    }

    /**
     * The user-workout variant adds a "/user" segment after the id and a relog=true parameter
     * after the date in its video URL. Its logger is keyed by "userWorkoutId" instead of
     * "planWorkoutId".
     */
    public static Fragment getLogger(UserWorkout userWorkout, Long userId, LocalDate selectedDate) {
        if(userWorkout.getEntryType().equals("video")) {
            String date = selectedDate.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            String url = Settings.webBaseUrl() + "/a/app-webviews/workout-plans/video-workout/" + userWorkout.getUserWorkoutId() + "/user?date=" + date + "&relog=true";

            Bundle data = new Bundle();
            data.putString("Url", url);

            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(data);
            return webFragment;
        } else {
            Bundle data = new Bundle();
            data.putLong("userId", userId);
            data.putSerializable("date", selectedDate);
            data.putLong("userWorkoutId", userWorkout.getUserWorkoutId());

            LogWorkoutFragment logWorkoutFragment = new LogWorkoutFragment();
            logWorkoutFragment.setArguments(data);
            return logWorkoutFragment;
        }
    }

    /**
     * Alternate workouts take the plan-workout shape, using the alternate's own plan workout id in
     * both the URL and the bundle.
     */
    public static Fragment getLogger(PlanWorkout.AlternateWorkout alternateWorkout, Long userId, LocalDate selectedDate) {
        if(alternateWorkout.getEntryType().equals("video")) {
            String date = selectedDate.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            String url = Settings.webBaseUrl() + "/a/app-webviews/workout-plans/video-workout/" + alternateWorkout.getPlanWorkoutId() + "/?date=" + date;

            Bundle data = new Bundle();
            data.putString("Url", url);

            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(data);
            return webFragment;
        } else {
            Bundle data = new Bundle();
            data.putLong("userId", userId);
            data.putSerializable("date", selectedDate);
            data.putLong("planWorkoutId", alternateWorkout.getPlanWorkoutId());

            LogWorkoutFragment logWorkoutFragment = new LogWorkoutFragment();
            logWorkoutFragment.setArguments(data);
            return logWorkoutFragment;
        }
    }

    /**
     * Performs the navigation directly inside the activity. A private link with no logged-in user
     * shows the login dialog and returns false. Matched routes return true after replacing the
     * content fragment, or after popping to the root for the dashboard. False comes only from the
     * login check, a non-numeric id segment, or an unmatched URL with allowWeb false. Several
     * routes set no fragment tag and pass null to replaceFragment.
     */
    @Deprecated
    public static boolean navigate(@NonNull MainActivity activity, @NonNull String url, String title, Boolean isPublic, Boolean allowWeb) {
        if (isPublic == null){
            isPublic = false;
        }
        if (!isPublic && (User.currentUser() == null)){
            // The dialog is shown before returning, so the caller needs only the false result to
            // stop.
            showLoginDialog(activity);
            return false;
        }

        Context context = Application.getInstance();
        String baseUrl = Settings.webBaseUrl();
        String convertedUrl = url.replace(baseUrl, "wtcom:/");

        if (convertedUrl.equals("wtcom://dashboard") || convertedUrl.equals("wtcom:///") || convertedUrl.equals("wtcom://")) {
            // POP_BACK_STACK_INCLUSIVE combined with a null name pops the whole back stack,
            // returning to the root screen instead of pushing a dashboard.
            activity.getFragmentManager().popBackStack((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }else if(convertedUrl.equals("wtcom://workout-selector") && User.currentUser() != null) {
            Bundle data = new Bundle();
            data.putSerializable("date", LocalDate.now());
            data.putSerializable("userId", User.currentUser().getUserId());
            // This screen is pushed without a fragment tag.
            replaceFragment(activity, WorkoutSelectorFragment.class, data, true, null);
            return true;
        }else if (convertedUrl.equals("wtcom://exercises")){
            replaceFragment(activity, ExerciseHomeFragmentLegacy.class, null, true, context.getString(R.string.tag_exercises));
            return true;
        }else if (convertedUrl.startsWith("wtcom://exercises/")){
            String exerciseIdOrSlug = getLastPathComponentFromUrl(convertedUrl);
            Bundle data = new Bundle();
            data.putString("exerciseIdOrSlug", exerciseIdOrSlug);
            replaceFragment(activity, ExerciseFragment.class, data, true, context.getString(R.string.tag_exercise));
            return true;
        }else if (convertedUrl.startsWith("wtcom://plans/") && convertedUrl.endsWith("/start")){
            // The plan identifier is the segment before "start".
            String[] paths = convertedUrl.split("/");
            String identifier = paths[paths.length -2];
            Bundle data = new Bundle();
            data.putString("planIdOrSlug", identifier);
            replaceFragment(activity, PlanStartFragmentLegacy.class, data, true, null);
            return true;
        }else if (convertedUrl.startsWith("wtcom://plans/") || convertedUrl.startsWith("wtcom://workout-plans/")){
            String planIdOrSlug = getLastPathComponentFromUrl(convertedUrl);
            Bundle data = new Bundle();
            data.putString("planIdOrSlug", planIdOrSlug);
            replaceFragment(activity, PlanFragmentLegacy.class, data, true, null);
            return true;
        }else if (convertedUrl.equals("wtcom://plans") || convertedUrl.equals("wtcom://workout-plans")){
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            replaceFragment(activity, PlansFragment.class, data, true, context.getString(R.string.tag_plans));
            return true;
        }else if (convertedUrl.equals("wtcom://user-plans")){
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            replaceFragment(activity, UserPlansFragment.class, data, true, null);
            return true;
        }else if (convertedUrl.equals("wtcom://groups")){
            replaceFragment(activity, GroupsFragment.class, null, true, context.getString(R.string.tag_my_groups));
            return true;
        }else if (convertedUrl.equals("wtcom://conversations") || convertedUrl.equals("wtcom://messages")){
            replaceFragment(activity, ConversationsFragmentLegacy.class, null, true, context.getString(R.string.tag_conversations));
            return true;
        }else if (convertedUrl.startsWith("wtcom://conversations/") || convertedUrl.startsWith("wtcom://messages/")) {
            // A non-numeric conversation id returns false and leaves the current screen in place.
            Long conversationId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (conversationId == null) return false;
            Bundle data = new Bundle();
            data.putLong("conversationId", conversationId);
            replaceFragment(activity, ConversationFragmentLegacy.class, data, true, context.getString(R.string.tag_conversation));
            return true;
        }else if (convertedUrl.equals("wtcom://settings")) {
            replaceFragment(activity, SettingsFragment.class, null, true, context.getString(R.string.tag_settings));
            return true;
        }else if (convertedUrl.startsWith("wtcom://workouts/") && convertedUrl.endsWith("/edit")){
            String[] paths = convertedUrl.split("/");
            Long userWorkoutId = Longs.tryParse(paths[paths.length - 2]);
            if (userWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("userWorkoutId", userWorkoutId);
            replaceFragment(activity, LogWorkoutFragment.class, data, true, null);
            return true;
        }else if (convertedUrl.startsWith("wtcom://workouts/")) {
            Long userWorkoutId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (userWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putBoolean("showsCloseButton", false);
            data.putBoolean("showsEditButton", true);
            data.putLong("userWorkoutId", userWorkoutId);
            replaceFragment(activity, UserWorkoutFragmentLegacy.class, data, true, context.getString(R.string.tag_workout_details));
            return true;
        }else if (convertedUrl.startsWith("wtcom://plan-workouts/") && convertedUrl.endsWith("/log")){
            String[] paths = convertedUrl.split("/");
            Long planWorkoutId = Longs.tryParse(paths[paths.length - 2]);
            if (planWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("planWorkoutId", planWorkoutId);
            replaceFragment(activity, LogWorkoutFragment.class, data, true, null);
            return true;
        }else if (convertedUrl.startsWith("wtcom://plan-workouts/")){
            Long planWorkoutId = Longs.tryParse(getLastPathComponentFromUrl(convertedUrl));
            if (planWorkoutId == null) return false;
            Bundle data = new Bundle();
            data.putLong("userId", User.currentUser().getUserId());
            data.putSerializable("date", LocalDate.now());
            data.putLong("planWorkoutId", planWorkoutId);
            data.putBoolean("shouldShowOptions", true);
            replaceFragment(activity, PlanWorkoutFragmentLegacy.class, data, true, null);
            return true;
        } else if (convertedUrl.equals("wtcom://progress-photos")) {
            // Not Supported.
            return true;
        }else if (allowWeb){
            // Reverse rewrite to the web form. URLs on the main site load in a WebFragment inside
            // the app; any other URL is handed to the system with an ACTION_VIEW intent.
            String webURL = convertedUrl.replace("wtcom:/", baseUrl);
            if (webURL.startsWith(baseUrl)) {
                String webTitle = StringUtils.isEmpty(title) ? context.getString(R.string.app_name) : title;
                String webTag = context.getString(R.string.tag_web);
                Bundle data = new Bundle();
                data.putString("Title", webTitle);
                data.putString("Url", webURL);
                replaceFragment(activity, WebFragment.class, data, true, webTag);
            } else if (Uri.parse(webURL) != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webURL)));
            }
            // Web handling reports true whether the page opened in the app or outside it.
            return true;
        }

        // Reached for an unmatched URL when allowWeb is false.
        return false;
    }

    /**
     * Asks the user to log in. OK finishes the given activity; Cancel or the back key only dismiss
     * the dialog, since it is cancelable.
     */
    private static void showLoginDialog(final MainActivity activity){
        new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(R.string.no_logged_in_title)
                .setMessage(R.string.not_logged_in_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // The empty handler still lets the button dismiss the dialog, which AlertDialog does
            // by default.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Creates an instance of fragmentClass through ClassUtil and attaches the extras as arguments
     * when present. It then swaps the instance into the R.id.ContentView container with the given
     * back-stack flag and tag. When no instance is produced, the method returns and the screen is
     * left unchanged.
     */
    private static void replaceFragment(MainActivity activity, Class fragmentClass, Bundle extras, boolean shouldAddToBackstack, String fragmentTag){

        // Set up the fragment
        Object fragment = ClassUtil.getPackageClassInstance(fragmentClass);
        if (NullUtils.objectNull(activity, fragment)) {
            return;
        }
        if (fragment == null){
            return;
        }
        // Null extras leave the fragment without arguments; argument-free routes such as groups
        // and settings pass null.
        if (extras != null){
            WrappingUtils.setFragmentArguments(fragment, extras);
        }

        // Replace the fragment
        WrappingUtils.replaceFragment(activity, fragment, shouldAddToBackstack, R.id.ContentView, fragmentTag);
    }

    private static String getLastPathComponentFromUrl(@NonNull String url){
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }


}
