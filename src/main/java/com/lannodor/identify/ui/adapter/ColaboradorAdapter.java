/*
 * Shows CollaboratorResponse entries as item_colaboradores rows in a RecyclerView. The list it
 * shows can be replaced in two ways. setLista keeps the caller's list reference, while setFilter
 * copies entries into a new ArrayList. removeItem changes whichever list is current. Each row
 * forwards taps and long presses on rootLayout to the adapter's listeners, along with the row's
 * position. viewBackground and viewForeground are public fields so that code outside the adapter
 * can reach them.
 */
package com.lannodor.identify.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodor.identify.R;
import com.lannodor.identify.network.response.CollaboratorResponse;

import java.util.ArrayList;
import java.util.List;

public class ColaboradorAdapter extends RecyclerView.Adapter<ColaboradorAdapter.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this initial empty list.
     */
    private List<CollaboratorResponse> lista = new ArrayList<>();
    /**
     * Both listeners share one interface. onClick calls clickListener without a null check, so it
     * has to be set before rows can be tapped. The long click listener is optional.
     */
    private ClickListener clickListener, longClickListener;

    public interface ClickListener{
        void onItemClick(int position,View v);
    }

    /**
     * Keeps the caller's list reference, so changes the caller makes show up after a notify call.
     */
    public ColaboradorAdapter(Context context, List<CollaboratorResponse> lista){
        this.context = context;
        this.lista = lista;
    }

    @NonNull
    @Override
    public ColaboradorAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_colaboradores,parent,false);
        return new ViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull ColaboradorAdapter.ViewHolder holder, int position) {

        holder.bind(lista.get(position));
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    public CollaboratorResponse getColaborador(int pos){
        return lista.get(pos);
    }

    public List<CollaboratorResponse> getLista() {
        return lista;
    }

    /**
     * Shares the given list and redraws every row.
     */
    public void setLista(List<CollaboratorResponse> lista) {
        this.lista = lista;
        notifyDataSetChanged();
    }

    /**
     * Copies the entries, so later changes to listaFiltro do not affect the adapter. After this
     * call, getLista returns the copy.
     */
    public void setFilter(ArrayList<CollaboratorResponse> listaFiltro){
        lista = new ArrayList<>();
        lista.addAll(listaFiltro);
        this.notifyDataSetChanged();
    }

    /**
     * The current list must be mutable and position must be in range. notifyItemRemoved animates
     * only that row instead of redrawing all rows.
     */
    public void removeItem(int position) {
        lista.remove(position);
        notifyItemRemoved(position);
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView txtNombre, txtNroDocumento, txtFecha, txtUbicacion,txtEmpresa,txtTipoIdentidad;
        private LinearLayout rootLayout;
        public RelativeLayout viewBackground, viewForeground;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNombre = itemView.findViewById(R.id.txtNombre);
            txtNroDocumento = itemView.findViewById(R.id.txtNroDocumento);
            txtFecha = itemView.findViewById(R.id.txtFecha);
            txtUbicacion = itemView.findViewById(R.id.txtUbicacion);
            txtEmpresa = itemView.findViewById(R.id.txtEmpresa);
            txtTipoIdentidad = itemView.findViewById(R.id.txtTipoIdentidad);
            rootLayout = itemView.findViewById(R.id.rootLayout);

            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);
        }


        public void bind(CollaboratorResponse collaboratorResponse){
            // Joins trimmed nombre and apellidoPaterno with an untrimmed apellidoMaterno. A null
            // nombre or apellidoPaterno throws on trim.
            txtNombre.setText(collaboratorResponse.getNombre().trim()
                            +" "+collaboratorResponse.getApellidoPaterno().trim()
                            +" "+collaboratorResponse.getApellidoMaterno());
            txtNroDocumento.setText((collaboratorResponse.getNumeroDocumento()));
            txtFecha.setText(collaboratorResponse.getFechaIngreso());
            txtUbicacion.setText((collaboratorResponse.getUbicacion()));
            txtEmpresa.setText((collaboratorResponse.getOrganizacion()));
            txtTipoIdentidad.setText((collaboratorResponse.getTipoIdentidad()));
            // The holder is its own listener and is reattached on each bind. The position is read
            // at event time, so a recycled row reports its new item.
            rootLayout.setOnClickListener(this);
            rootLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition(),view);

        }

        /** A long press goes to the long click listener, if the caller set one. */
        @Override
        public boolean onLongClick(View view) {
            if (longClickListener == null) {
                return false;
            }
            longClickListener.onItemClick(getAdapterPosition(), view);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    public void setOnItemClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(ClickListener longClickListener){
        this.longClickListener = longClickListener;
    }



}
