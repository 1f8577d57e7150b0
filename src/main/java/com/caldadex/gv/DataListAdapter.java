/*
 * Shows a list of Data records as RecyclerView rows, each inflated from one layout whose views are
 * looked up once by MyViewHolder. onBindViewHolder copies a record's texts, turns its flag icons
 * on or off, and passes the round badge to colorear and the action buttons to visivilizar; rows
 * marked hidden shrink to one pixel. The list is held by reference. assignList swaps it, while
 * removeItem, restoreItem and seleccionarItem change flags on its records in place and then ask
 * RecyclerView to rebind those positions. Taps and long presses go to the listeners given to the
 * constructor. An optional theme colour comes from the shared Rutinas config.
 */
package com.caldadex.gv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

    /**
     * Shared instance. colorear reads its config on every bind and each holder constructor reads
     * it once, to pick up an optional custom colour.
     */
    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * Chooses in visivilizar which action views a row with an empty fecha shows: 1 shows only the
     * delete image, 2 shows approve and deny with their labels, and any other value leaves those
     * views as they were.
     */
    private final int tipo;
    /**
     * Either listener may be null. The holder checks each one before calling it, so a list without
     * click handling can pass null.
     */
    private final RecyclerItemClickListener mClickListener;
    private final RecyclerItemLongClickListener mLongClickListener;
    /**
     * Not final because assignList replaces it. The adapter keeps the caller's own list object, so
     * the flags set by removeItem, restoreItem and seleccionarItem land on records the caller also
     * holds.
     */
    private List<Data> dataList;

    /**
     * The long-click listener comes before the click listener in the parameter order, so callers
     * passing two lambdas must keep that order.
     */
    public DataListAdapter(List<Data> dataList, RecyclerItemLongClickListener mLongClickListener, RecyclerItemClickListener mClickListener, int tipo) {
        this.dataList = dataList;
        this.mClickListener = mClickListener;
        this.mLongClickListener = mLongClickListener;
        this.tipo = tipo;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the row the parent's layout params.
        // RecyclerView adds the view itself later.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_data_list, parent, false);


        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // The position is supplied by RecyclerView and lies within the size reported by
        // getItemCount, so it indexes dataList directly.
        Data data = dataList.get(position);
        holder.tvFecha.setText(data.getFecha());
        holder.tvTitulo.setText(data.getTitulo());
        holder.tvSubtitulo.setText(data.getSubtitulo());
        holder.tvDato.setText(data.getDato());

        // When there is no dato but there is a subdato, the subdato and its icons use the second
        // set of views ("2"). Otherwise the first set is used. The set not used is cleared, as a
        // recycled holder may carry the other kind of row.
        if (data.getDato().isEmpty() && !data.getSubdato().isEmpty()) {
            holder.tvSubdato2.setVisibility(View.VISIBLE);
            holder.tvSubdato2.setText(data.getSubdato());
            holder.tvSubdato.setText("");
            holder.imgP.setVisibility(View.GONE);
            holder.imgV.setVisibility(View.GONE);
            holder.imgA.setVisibility(View.GONE);
            holder.imgVs.setVisibility(View.GONE);
            holder.imgTraveller.setVisibility(View.GONE);

            if (data.getP()) {
                holder.imgP2.setVisibility(View.VISIBLE);
            } else {
                holder.imgP2.setVisibility(View.GONE);
            }

            if (data.getV()) {
                holder.imgV2.setVisibility(View.VISIBLE);
            } else {
                holder.imgV2.setVisibility(View.GONE);
            }

            if (data.getA()) {
                holder.imgA2.setVisibility(View.VISIBLE);
            } else {
                holder.imgA2.setVisibility(View.GONE);
            }

            // The traveller icon wins over Vs. With traveller and vs both true, imgTraveller2 is
            // shown and imgVs2 is hidden; only when traveller is false does vs decide.
            if (data.getTraveller()) {
                holder.imgTraveller2.setVisibility(View.VISIBLE);
                holder.imgVs2.setVisibility(View.GONE);
            } else {

                holder.imgTraveller2.setVisibility(View.GONE);

                if (data.getVs()) {
                    holder.imgVs2.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVs2.setVisibility(View.GONE);
                }

            }

        } else {
            holder.tvSubdato2.setVisibility(View.GONE);
            holder.tvSubdato.setText(data.getSubdato());
            holder.imgP2.setVisibility(View.GONE);
            holder.imgV2.setVisibility(View.GONE);
            holder.imgA2.setVisibility(View.GONE);
            holder.imgVs2.setVisibility(View.GONE);
            holder.imgTraveller2.setVisibility(View.GONE);

            if (data.getP()) {
                holder.imgP.setVisibility(View.VISIBLE);
            } else {
                holder.imgP.setVisibility(View.GONE);
            }

            if (data.getV()) {
                holder.imgV.setVisibility(View.VISIBLE);
            } else {
                holder.imgV.setVisibility(View.GONE);
            }

            if (data.getA()) {
                holder.imgA.setVisibility(View.VISIBLE);
            } else {
                holder.imgA.setVisibility(View.GONE);
            }

            // Same precedence as in the second set: a traveller record never shows imgVs, even
            // when getVs is true.
            if (data.getTraveller()) {
                holder.imgTraveller.setVisibility(View.VISIBLE);
                holder.imgVs.setVisibility(View.GONE);

            } else {

                holder.imgTraveller.setVisibility(View.GONE);

                if (data.getVs()) {
                    holder.imgVs.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVs.setVisibility(View.GONE);
                }

            }
        }

        // Runs on every bind, because the badge colour and icon depend on the selection state,
        // which seleccionarItem and removeItem change.
        colorear(data, holder.img, holder.imgBack);

        // These flags use the same views in both layouts. Each one is set explicitly visible or
        // gone, so a recycled row never keeps an icon from the record it showed before.
        if (data.getR()) {
            holder.imgR.setVisibility(View.VISIBLE);
        } else {
            holder.imgR.setVisibility(View.GONE);
        }

        if (data.getEM()) {
            holder.imgEM.setVisibility(View.VISIBLE);
        } else {
            holder.imgEM.setVisibility(View.GONE);
        }

        if (data.getPT()) {
            holder.imgPT.setVisibility(View.VISIBLE);
        } else {
            holder.imgPT.setVisibility(View.GONE);
        }

        if (data.getF()) {
            holder.imgF.setVisibility(View.VISIBLE);
        } else {
            holder.imgF.setVisibility(View.GONE);
        }

        if (data.getI()) {
            holder.imgI.setVisibility(View.VISIBLE);
        } else {
            holder.imgI.setVisibility(View.GONE);
        }

        if (data.getWFd()) {
            holder.imgWFd.setVisibility(View.VISIBLE);
        } else {
            holder.imgWFd.setVisibility(View.GONE);
        }

        if (data.getWFe()) {
            holder.imgWFe.setVisibility(View.VISIBLE);
        } else {
            holder.imgWFe.setVisibility(View.GONE);
        }

        if (data.getWFf()) {
            holder.imgWFf.setVisibility(View.VISIBLE);
        } else {
            holder.imgWFf.setVisibility(View.GONE);
        }

        if (data.getWFdd()) {
            holder.imgWFdd.setVisibility(View.VISIBLE);
        } else {
            holder.imgWFdd.setVisibility(View.GONE);
        }

        if (data.getVAlojamiento()) {
            holder.imgVH.setVisibility(View.VISIBLE);
        } else {
            holder.imgVH.setVisibility(View.GONE);
        }

        if (data.getVAlquiler()) {
            holder.imgVA.setVisibility(View.VISIBLE);
        } else {
            holder.imgVA.setVisibility(View.GONE);
        }

        if (data.getVAparcamiento()) {
            holder.imgVP.setVisibility(View.VISIBLE);
        } else {
            holder.imgVP.setVisibility(View.GONE);
        }

        if (data.getVTransporte()) {
            holder.imgVT.setVisibility(View.VISIBLE);
        } else {
            holder.imgVT.setVisibility(View.GONE);
        }

        // An empty fecha marks a row that shows the linear layout, the background and the action
        // views chosen by tipo. A dated row shows the date instead, and its background is
        // INVISIBLE rather than GONE, so it still takes up its space.
        if (data.getFecha().isEmpty()) {
            holder.tvFecha.setVisibility(View.GONE);
            holder.ll.setVisibility(View.VISIBLE);
            holder.viewBackground.setVisibility(View.VISIBLE);
            visivilizar(true, holder.imgBorrar, holder.imgAprobar, holder.imgDenegar, holder.tvAprobar, holder.tvDenegar);
        } else {
            holder.ll.setVisibility(View.GONE);
            holder.tvFecha.setVisibility(View.VISIBLE);
            holder.viewBackground.setVisibility(View.INVISIBLE);
            visivilizar(false, holder.imgBorrar, holder.imgAprobar, holder.imgDenegar, holder.tvAprobar, holder.tvDenegar);
        }

        // Hiding an empty subtitle with GONE removes its space, so the title and data sit closer
        // together.
        if (data.getSubtitulo().isEmpty()) {
            holder.tvSubtitulo.setVisibility(View.GONE);
        } else {
            holder.tvSubtitulo.setVisibility(View.VISIBLE);
        }

        // Trick to hide item from view
        // keeps the view but uses a very small size view
        if (data.getIsOculto()) {
            holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            holder.itemView.setVisibility(View.GONE);
        } else if (holder.itemView.getVisibility() == View.GONE) {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }

    @Override
    public int getItemCount() {
        // Hidden rows still count, because removeItem only flags records and never takes them out
        // of the list.
        return dataList.size();
    }

    /**
     * Builds a new oval drawable on each call for imgBack and sets the icon in img. A selected
     * record overrides both getColor and getImagen with the eliminar colour and the check icon.
     * Otherwise getColor picks the fill: 0 removes the background, 1 to 6 use fixed colour
     * resources, and 10 uses the theme colour. Any other value leaves an oval with no colour set.
     * getImagen picks the icon: 0 clears it and 1 to 17 set a drawable, while any other value
     * keeps whatever icon the recycled view already had.
     */
    private void colorear(Data data, ImageView img, ImageView imgBack) {
        GradientDrawable shape = new GradientDrawable();
        // The default colour is replaced only when both color and colorDark are non-empty in the
        // config. colorDark is expected as hex digits without the leading '#', for example
        // "1A2B3C" becomes "#1A2B3C", and Color.parseColor throws IllegalArgumentException on a
        // malformed value. This colour is used only by case 10.
        int color = ContextCompat.getColor(img.getContext(), R.color.colorForeIcons);

        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            color = Color.parseColor("#" + rutinas.getConfig().getColorDark());
        }

        shape.setShape(GradientDrawable.OVAL);

        if (data.getIsSeleccionado()) {
            shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorEliminar));
            img.setImageResource(R.drawable.ic_action_check);
        } else {
            switch (data.getColor()) {
                case 0:
                    // A null shape makes the later setBackground clear any oval left by an earlier
                    // bind of this holder.
                    shape = null;
                    break;
                case 1:
                    shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorAprobado));
                    break;
                case 2:
                    shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteAprobar));
                    break;
                case 3:
                    shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                    break;
                case 4:
                    shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteCerrar));
                    break;
                case 5:
                    shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorViajes));
                    break;
                case 6:
                    shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorEliminar));
                    break;
                case 10:
                    shape.setColor(color);
                    break;
            }


            switch (data.getImagen()) {
                case 0:
                    img.setImageDrawable(null);
                    break;
                case 1:
                    img.setImageResource(R.drawable.ic_menu_anticipos);
                    // Only images 1 to 3 set the scale type. Later cases keep whatever scale type
                    // the view already has, which may be FIT_CENTER from an earlier bind.
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case 2:
                    img.setImageResource(R.drawable.ic_menu_informes);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case 3:
                    img.setImageResource(R.drawable.ic_menu_viajes);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case 4:
                    img.setImageResource(R.drawable.user);
                    break;
                case 5:
                    img.setImageResource(R.drawable.kilometraje32);
                    break;
                case 6:
                    img.setImageResource(R.drawable.gasolinera32);
                    break;
                case 7:
                    img.setImageResource(R.drawable.peaje32);
                    break;
                case 8:
                    img.setImageResource(R.drawable.parking32);
                    break;
                case 9:
                    img.setImageResource(R.drawable.restaurante32);
                    break;
                case 10:
                    img.setImageResource(R.drawable.avion32);
                    break;
                case 11:
                    img.setImageResource(R.drawable.hotel32);
                    break;
                case 12:
                    img.setImageResource(R.drawable.rent32);
                    break;
                case 13:
                    img.setImageResource(R.drawable.taxi32);
                    break;
                case 14:
                    img.setImageResource(R.drawable.otros32);
                    break;
                case 15:
                    img.setImageResource(R.drawable.dietas32);
                    break;
                case 16:
                    img.setImageResource(R.drawable.phone32);
                    break;
                case 17:
                    img.setImageResource(R.drawable.estrella32);
                    break;
            }
        }


        // Reached on every path, including the selected one and colour 0, so the background always
        // matches the current record.
        imgBack.setBackground(shape);

    }

    /**
     * With mostrar true, the views shown depend only on the adapter-wide tipo, not on the record.
     * With mostrar false, the three image buttons are hidden whatever tipo is.
     */
    private void visivilizar(boolean mostrar, ImageView imgBorrar, ImageView imgAprobar, ImageView imgDenegar, TextView tvAprobar, TextView tvDenegar) {

        if (mostrar) {
            switch (tipo) {
                case 1:
                    imgBorrar.setVisibility(View.VISIBLE);
                    imgAprobar.setVisibility(View.GONE);
                    imgDenegar.setVisibility(View.GONE);
                    tvAprobar.setVisibility(View.GONE);
                    tvDenegar.setVisibility(View.GONE);
                    break;
                case 2:
                    imgBorrar.setVisibility(View.GONE);
                    imgAprobar.setVisibility(View.VISIBLE);
                    imgDenegar.setVisibility(View.VISIBLE);
                    tvAprobar.setVisibility(View.VISIBLE);
                    tvDenegar.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            imgBorrar.setVisibility(View.GONE);
            imgAprobar.setVisibility(View.GONE);
            imgDenegar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list wholesale and rebinds every row. No diff is made, so RecyclerView runs no
     * per-item animations for the change.
     */
    public void assignList(List<Data> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Nothing is deleted. The record is marked selected and hidden, so the next bind shrinks its
     * row and restoreItem can bring it back. The list size and all positions stay the same. The
     * position must be a valid index, or get throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        dataList.get(position).setIsSeleccionado(true);
        dataList.get(position).setIsOculto(true);
        notifyItemChanged(position);

        // When no item with an ID follows, the header row above (empty ID) is hidden too
        if (!(position + 1 < dataList.size()) || !(position + 1 >= 0) || dataList.get(position + 1).getID().isEmpty())
            if (position - 1 < dataList.size() && position - 1 >= 0)
                if (dataList.get(position - 1).getID().isEmpty()) {
                    // Example: for the list [header with ID "", item "7"], removing position 1
                    // finds no position 2 and finds an empty ID at position 0, so the header is
                    // hidden too. For [header, "7", "9"], removing position 1 finds "9" next, so
                    // the header stays.
                    dataList.get(position - 1).setIsOculto(true);
                    notifyItemChanged(position - 1);
                }
    }

    /**
     * Undoes removeItem for one position: it clears both the selected and hidden flags and rebinds
     * the row, which onBindViewHolder then restores to WRAP_CONTENT height.
     */
    public void restoreItem(int position) {
        dataList.get(position).setIsSeleccionado(false);
        dataList.get(position).setIsOculto(false);
        notifyItemChanged(position);

        // When no item with an ID follows, the header row above (empty ID) is shown again
        if (!(position + 1 < dataList.size()) || !(position + 1 >= 0) || dataList.get(position + 1).getID().isEmpty())
            if (position - 1 < dataList.size() && position - 1 >= 0 && dataList.get(position - 1).getID().isEmpty()) {
                // As in removeItem, only a header row is unhidden: a removed item above stays
                // hidden.
                dataList.get(position - 1).setIsOculto(false);
                notifyItemChanged(position - 1);
            }
    }

    /**
     * Flips selection on a single record. The rebind makes colorear show or drop the check icon on
     * that row.
     */
    void seleccionarItem(int position) {
        dataList.get(position).setIsSeleccionado(!dataList.get(position).getIsSeleccionado());
        notifyItemChanged(position);
    }

    // View holder class
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {

        /**
         * The layout must contain every one of these IDs. findViewById returns null for an absent
         * ID, and the first bind would then throw NullPointerException.
         */
        final RelativeLayout viewBackground;
        final RelativeLayout viewForeground;
        final LinearLayout ll;
        final ImageView img;
        final ImageView imgBack;
        final TextView tvFecha;
        final TextView tvTitulo;
        final TextView tvSubtitulo;
        final TextView tvDato;
        final TextView tvSubdato;
        final TextView tvSubdato2;
        final ImageView imgR;
        final ImageView imgEM;
        final ImageView imgPT;
        final ImageView imgP;
        final ImageView imgP2;
        final ImageView imgV;
        final ImageView imgV2;
        final ImageView imgF;
        final ImageView imgI;
        final ImageView imgA;
        final ImageView imgA2;
        final ImageView imgVs;
        final ImageView imgVs2;
        final ImageView imgWFd;
        final ImageView imgWFe;
        final ImageView imgWFf;
        final ImageView imgWFdd;
        final ImageView imgVA;
        final ImageView imgVH;
        final ImageView imgVP;
        final ImageView imgVT;
        final ImageView imgTraveller;
        final ImageView imgTraveller2;
        final ImageView imgBorrar;
        final ImageView imgAprobar;
        final ImageView imgDenegar;
        final TextView tvAprobar;
        final TextView tvDenegar;


        MyViewHolder(View itemView) {
            super(itemView);

            // Both listeners go on the whole row view, so a tap anywhere on the row reports its
            // position.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);

            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);
            ll = itemView.findViewById(R.id.linearLayout);
            img = itemView.findViewById(R.id.imageLogo);
            imgBack = itemView.findViewById(R.id.imageView2);
            tvFecha = itemView.findViewById(R.id.textViewFecha);
            tvTitulo = itemView.findViewById(R.id.textViewTitulo);
            tvSubtitulo = itemView.findViewById(R.id.textViewSubtitulo);
            tvDato = itemView.findViewById(R.id.textViewDato);
            tvSubdato = itemView.findViewById(R.id.textViewSubdato);
            tvSubdato2 = itemView.findViewById(R.id.textViewSubdato2);
            imgR = itemView.findViewById(R.id.imgR);
            imgEM = itemView.findViewById(R.id.imgEM);
            imgPT = itemView.findViewById(R.id.imgPT);
            imgP = itemView.findViewById(R.id.imgP);
            imgP2 = itemView.findViewById(R.id.imgP2);
            imgV = itemView.findViewById(R.id.imgV);
            imgV2 = itemView.findViewById(R.id.imgV2);
            imgF = itemView.findViewById(R.id.imgF);
            imgI = itemView.findViewById(R.id.imgI);
            imgA = itemView.findViewById(R.id.imgA);
            imgA2 = itemView.findViewById(R.id.imgA2);
            imgVs = itemView.findViewById(R.id.imgVs);
            imgVs2 = itemView.findViewById(R.id.imgVs2);
            imgWFd = itemView.findViewById(R.id.imgWFd);
            imgWFe = itemView.findViewById(R.id.imgWFe);
            imgWFf = itemView.findViewById(R.id.imgWFf);
            imgWFdd = itemView.findViewById(R.id.imgWFdd);
            imgVA = itemView.findViewById(R.id.imgVA);
            imgVH = itemView.findViewById(R.id.imgVH);
            imgVP = itemView.findViewById(R.id.imgVP);
            imgVT = itemView.findViewById(R.id.imgVT);
            imgTraveller = itemView.findViewById(R.id.imgTraveller);
            imgTraveller2 = itemView.findViewById(R.id.imgTraveller2);
            imgBorrar = itemView.findViewById(R.id.imageViewBorrar);
            imgAprobar = itemView.findViewById(R.id.imageViewAprobar);
            imgDenegar = itemView.findViewById(R.id.imageViewDenegar);
            tvAprobar = itemView.findViewById(R.id.textViewAprobar);
            tvDenegar = itemView.findViewById(R.id.textViewDenegar);


            // Applied once when the holder is created, so a config change afterwards does not
            // reach the date colour of existing holders. colorear, by contrast, rereads the config
            // on each bind.
            if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
                tvFecha.setTextColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            }

        }

        @Override
        public void onClick(View view) {
            if(mClickListener != null){
                // getAdapterPosition can be RecyclerView.NO_POSITION while an adapter change is
                // still waiting for layout, and it is passed on to the listener unchanged.
                mClickListener.onItemClick(view,getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mLongClickListener != null){
                // This reports the layout position, unlike onClick, which reports the adapter
                // position. The two differ only while adapter changes have not yet been laid out.
                mLongClickListener.onItemLongClick(v,getLayoutPosition());
            }
            // Returning false leaves the long press unconsumed, so Android may also deliver the
            // row's click when the finger lifts.
            return false;
        }
    }
}
