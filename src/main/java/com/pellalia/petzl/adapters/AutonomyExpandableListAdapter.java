/*
 * Feeds an ExpandableListView whose groups are autonomy rows and whose children show beam images,
 * a distance and a behavior pictogram. The adapter reads a list of AutonomyExpandableParentRow set
 * through setData. Each group view is inflated fresh. Modifiable rows are wired in one of two
 * ways: a row without a variant opens VariantActivity to create one, and a row with a variant
 * gets, through setEvents, a slide-aside panel whose buttons edit or delete it. Both launch paths
 * start VariantActivity for a result with REQUEST_VARIANT_ACTIVITY through the owning DBFragment,
 * so that fragment receives the outcome. Beam image ids come from the row or, failing that, from
 * setImageForBeamImages.
 */
package com.pellalia.petzl.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellalia.dbmodule.DBFragment;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.VariantActivity;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.database.model.Variant;
import com.pellalia.petzl.objects.AutonomyExpandableChildRow;
import com.pellalia.petzl.objects.AutonomyExpandableParentRow;

import java.util.ArrayList;

public class AutonomyExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * Rows shown as groups, each with its own children. The list is held by reference from setData
     * and read on every callback, so it must be set before the list view asks for a group count.
     */
    private       ArrayList<AutonomyExpandableParentRow> mParentList;
    private final DBFragment                             dbFragment;
    private final LayoutInflater                         mInflater;

    /**
     * Fixed at construction. It chooses the group layout and whether a row shows its autonomy
     * value or its maximum.
     */
    private       boolean                                isMain = false;

    /**
     * Request code for every VariantActivity launch in this adapter, so the fragment can match the
     * result.
     */
    public static final int REQUEST_VARIANT_ACTIVITY = 345;

    public AutonomyExpandableListAdapter(final DBFragment fragment, boolean isMain)
    {
        dbFragment = fragment;
        // The inflater comes from the fragment's activity; its context also supplies colors, the
        // package name and resource lookups.
        mInflater = LayoutInflater.from(fragment.getActivity());
        this.isMain = isMain;
    }

    public ArrayList<AutonomyExpandableParentRow> getData()
    {
        return mParentList;
    }

    /**
     * Replaces the list by reference; nothing here notifies the view, so the caller must refresh
     * it.
     */
    public void setData(ArrayList<AutonomyExpandableParentRow> list)
    {
        mParentList = list;
    }

    @Override
    public int getGroupCount()
    {
        return mParentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Returns 0 when no list is set, when the position is past the end, or when the row has no
        // children.
        if (mParentList != null
                && mParentList.size() > groupPosition
                && mParentList.get(groupPosition).getChildren() != null)
        {
            return mParentList.get(groupPosition).getChildren().size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mParentList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mParentList.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
    {
        // convertView is not reused. Each call inflates a new layout, so listeners and animations
        // set on earlier rows never carry over.
        View v;
        if (isMain)
            v = mInflater.inflate(R.layout.expandable_parent_row2, parent, false);
        else
            v = mInflater.inflate(R.layout.expandable_parent_row, parent, false);


        final AutonomyExpandableParentRow parentData = mParentList.get(groupPosition);
        // An empty row swaps in the second layout whatever isMain says, greys its mode text and
        // leaves the value text unset.
        if (parentData.isEmpty())
        {
            v = mInflater.inflate(R.layout.expandable_parent_row2, parent, false);
            TextView textView = (TextView) v.findViewById(R.id.tv_row_autonomy_mode);
            textView.setTextColor(
                    mInflater.getContext().getResources().getColor(R.color.petzl_text_grey_85));
        }
        else
        {
            if (isMain)
            {
                TextView tv_value = (TextView) v.findViewById(R.id.tv_row_autonomy_value);
                tv_value.setText(parentData.getAutonomyValue());
            }
            else
            {
                TextView tv_value = (TextView) v.findViewById(R.id.tv_row_autonomy_value);
                tv_value.setText(parentData.getAutonomyMax());
            }
        }
        TextView tv_mode = (TextView) v.findViewById(R.id.tv_row_autonomy_mode);
        tv_mode.setText(parentData.getModeLabel());
        // This runs after the empty case, so a checked empty row ends with orange mode text rather
        // than grey.
        if (parentData.isChecked())
        {
            int color = mInflater.getContext().getResources().getColor(R.color.petzl_orange);
            tv_mode.setTextColor(color);
            ((TextView) v.findViewById(R.id.tv_row_autonomy_value)).setTextColor(color);
            ((TextView) v.findViewById(R.id.tv_row_autonomy_a_mettre_en_orange1)).setTextColor(color);
        }
        if (parentData.isEmpty())
        {
            // Empty rows get a black fill with a 1-pixel border in the variant background color on
            // the top layer.
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.BLACK);
            background.setStroke(1, mInflater.getContext().getResources().getColor(R.color.petzl_variant_background));
            v.findViewById(R.id.custom_variant_item_layout_top).setBackground(background);
        }
        // Only modifiable rows show the arrow and get click handling; other rows stay inert.
        if (parentData.isModifiable())
        {
            v.findViewById(R.id.custom_variant_item_fleche).setVisibility(View.VISIBLE);

            // With no variant yet, tapping opens VariantActivity to create one and the arrow
            // becomes a plus icon. The level extra is the 1-based group position, so group 0 sends
            // 1.
            if (parentData.getVariant() == null)
            {
                v.findViewById(R.id.custom_variant_item_layout_top).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final Intent intent = new Intent(dbFragment.getActivity(), VariantActivity.class);

                        intent.putExtra("static", parentData.isStaticVariant());
                        intent.putExtra("level", groupPosition + 1);
                        dbFragment.startActivityForResult(intent.setClass(parent.getContext(), VariantActivity.class), REQUEST_VARIANT_ACTIVITY);

                    }
                });
                ((ImageView) v.findViewById(R.id.custom_variant_item_fleche)).setImageResource(R.drawable.icone_plus);
            }
            else
            {
                // An existing variant gets the slide panel with edit and delete.
                setEvents(dbFragment, v, parentData.getVariant(), parentData.getOnSuppressionListener(), groupPosition);
            }
        }
        return v;
    }

    /**
     * Wires the swipe panel of a row that holds a variant. Tapping the top layer slides it left by
     * the row width to reveal the back, edit and delete buttons of the under layer. Back slides it
     * home and hides them again.
     */
    private void setEvents(final DBFragment fragment, final View v, final Variant variant, final AutonomyExpandableParentRow.OnSuppressionListener suppressionListener, final int groupPosition)
    {
        final Context context = fragment.getActivity();

        // Posted so it runs after layout. Before that, getWidth and getHeight return 0, so both
        // the slide distance and the under-layer size would be zero.
        v.post(new Runnable()
        {
            @Override
            public void run()
            {
                int w = v.getWidth();

                //ANIMATION ALLER
                final TranslateAnimation animationAller = new TranslateAnimation(0, -w, 0, 0);
                animationAller.setDuration(500);
                // Fill-after keeps the top layer drawn where the animation left it, since a view
                // animation does not move the view itself.
                animationAller.setFillAfter(true);
                final View top = v.findViewById(R.id.custom_variant_item_layout_top);
                final View under = v.findViewById(R.id.custom_variant_item_layout_under);
                v.findViewById(R.id.custom_variant_item_layout_top).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        makeUnderClickable(under, true);
                        // The top layer's touch area stays at its original place, so it is made
                        // unclickable while slid aside; otherwise taps there would restart the
                        // slide.
                        top.setClickable(false);
                        top.startAnimation(animationAller);
                    }
                });
                //MISE EN PLACE DES BOUTONS DU UNDER
                makeUnderClickable(under, false);

                //ANIMATION RETOUR
                final TranslateAnimation animationRetour = new TranslateAnimation(-w, 0, 0, 0);
                animationRetour.setDuration(500);
                animationRetour.setFillAfter(true);
                animationRetour.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Buttons are hidden only once the return slide finishes, so they stay
                        // visible under the top layer as it moves back.
                        makeUnderClickable(under, false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                //LISTENER SUR LA FLECHE
                v.findViewById(R.id.custom_variant_item_back).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        top.setClickable(true);
                        top.startAnimation(animationRetour);
                    }
                });

                int h = top.getHeight();

                //MISE EN PLACE DU UNDER
                under.setLayoutParams(new RelativeLayout.LayoutParams(w, h));

                //LISTENER MODIFIER
                v.findViewById(R.id.custom_variant_item_modifier).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final Intent intent = new Intent(context, VariantActivity.class);
                        // An id of 0 sends the profile id; any other id sends its behavior under a
                        // different key. Both are sent as strings.
                        if (variant.getId() == 0)
                        {
                            intent.putExtra("id profil", String.valueOf(variant.getIdProfil()));
                        }
                        else
                        {
                            intent.putExtra("id profil de base pour une variante", String.valueOf(variant.getBehavior()));
                        }
                        intent.putExtra("level", groupPosition + 1);
                        // Reads through mParentList at click time rather than the captured
                        // variant, so it uses whatever list is set when the button is pressed.
                        intent.putExtra("autonomie", mParentList.get(groupPosition).getVariant().getAutonomyGuaranteed());
                        intent.putExtra("static", mParentList.get(groupPosition).isStaticVariant());
                        fragment.startActivityForResult(intent,REQUEST_VARIANT_ACTIVITY);
                    }
                });

                //LISTENER SUPPRIMER
                v.findViewById(R.id.custom_variant_item_supprimer).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Only variants with a positive id are deleted from the database. The
                        // listener is told in every case, so unsaved variants are removed by the
                        // listener alone.
                        if (variant.getId() > 0)
                        {
                            variant.delete(fragment);
                        }
                        if (suppressionListener != null)
                        {
                            suppressionListener.onSupression(variant);
                        }
                    }
                });
            }

        });


    }

    /**
     * Shows or hides the under layer's three buttons together. INVISIBLE keeps their space, so the
     * layout does not shift, and hidden views take no taps.
     */
    private void makeUnderClickable(final View view, final boolean clickable)
    {
        view.findViewById(R.id.custom_variant_item_back).setVisibility(clickable ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.custom_variant_item_modifier).setVisibility(clickable ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.custom_variant_item_supprimer).setVisibility(clickable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View getChildView(final int parentPosition, final int position, boolean isLastChild, View convertView, final ViewGroup viewGroup)
    {

        final View v = mInflater.inflate(R.layout.expandable_child_row, viewGroup, false);

        final AutonomyExpandableChildRow childData = mParentList.get(parentPosition).getChildren().get(position);
        final AutonomyExpandableParentRow parentData = mParentList.get(parentPosition);

        TextView dist = (TextView) v.findViewById(R.id.expandable_variant_distance);
        dist.setText(viewGroup.getContext().getString(R.string.distance, childData.getDistance()));

        // Beam image ids come from the row when it has them; otherwise they are derived from its
        // variant.
        int[] ids = parentData.getIds();

        if (ids == null)
        {
            ids = setImageForBeamImages(parentData.getVariant());
        }

        // Index 0 is the wide image and index 1 the narrow one, the same order
        // setImageForBeamImages fills.
        if (ids != null)
        {
            ((ImageView) v.findViewById(R.id.expandable_variant_large)).setImageResource(ids[0]);
            ((ImageView) v.findViewById(R.id.expandable_variant_pointu)).setImageResource(ids[1]);
        }

        //set picto
        final String picto_name = "picto_" + childData.getBehavior();
        Drawable picto = null;
        // The pictogram is found by name built from the child's behavior, so behavior 3 looks up
        // picto_3. getIdentifier returns 0 when no such drawable exists.
        final int imageID = viewGroup.getContext().getResources().getIdentifier(picto_name, "drawable", mInflater.getContext().getPackageName());
        // Both branches leave picto null when loading fails, for example on an id of 0, and a null
        // picto clears the image. API 21 and later pass the theme.
        if (Build.VERSION.SDK_INT >= 21)
        {
            try
            {
                picto = viewGroup.getContext().getResources().getDrawable(imageID, mInflater.getContext().getTheme());
            }catch (Exception e)
            {
                picto = null;
            }
        }
        else
        {
            try
            {
                picto = viewGroup.getContext().getResources().getDrawable(imageID);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        ((ImageView) v.findViewById(R.id.expandable_picto)).setImageDrawable(picto);


        return v;
    }

    /**
     * Maps the variant's narrow and wide beam powers to drawable ids named by a rounded tenth,
     * first clamping positive values into 50..1000. Narrow 30 clamps to 50; 50/100 + 0.5 = 1.0
     * gives 1, times 10 gives pointu10. Narrow 249 gives 2.99, so pointu20. Narrow 1234 clamps to
     * 1000, giving pointu100.
     */
    public int[] setImageForBeamImages(Variant variant)
    {
        int puissanceMax;
        int wideMax;
        // Any variant that is not a StaticVariant is read as a DynamicVariant.
        if (variant instanceof StaticVariant)
        {
            puissanceMax = ((StaticVariant) variant).getBeamPowerNarrow();
            wideMax = ((StaticVariant) variant).getBeamPowerWide();
        }
        else
        {
            puissanceMax = ((DynamicVariant) variant).getBeamNarrowThresholdMax();
            wideMax = ((DynamicVariant) variant).getBeamWideThresholdMax();
        }

        int pourcentage = 0;
        // Clamping leaves zero and negatives untouched, so for non-negative powers the suffix is 0
        // or a multiple of 10 from 10 to 100.
        if (puissanceMax > 0 && puissanceMax < 50)
        {
            puissanceMax = 50;
        }
        else if (puissanceMax > 1000)
        {
            puissanceMax = 1000;
        }

        if (wideMax > 0 && wideMax < 50)
        {
            wideMax = 50;
        }
        else if (wideMax > 1000)
        {
            wideMax = 1000;
        }

        // Adding 0.5 before the int cast rounds halves up for non-negative values: 250 gives 3.0,
        // so 30.
        pourcentage = (int) ((puissanceMax / 100f) + 0.5f);
        pourcentage *= 10;//1%->10%

        int pourcentageLarge = (int) ((wideMax / 100f) + 0.5f);
        pourcentageLarge *= 10;//1%->10%


        final int imageIDPointu = mInflater.getContext().getResources().getIdentifier("pointu" + pourcentage, "drawable", mInflater.getContext().getPackageName());

        final int imageIDLarge = mInflater.getContext().getResources().getIdentifier("large" + pourcentageLarge, "drawable", mInflater.getContext().getPackageName());
        int[] ids = new int[2];
        ids[0] = imageIDLarge;
        ids[1] = imageIDPointu;
        return ids;
    }

    /**
     * Children are display only; the list reports no child selection.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

}
