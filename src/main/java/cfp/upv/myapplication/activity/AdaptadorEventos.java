/*
 * Shows a vector of Evento objects as RecyclerView rows and turns taps on a row into screen
 * launches and Firebase writes. Aplicacion builds one adapter over its own vector and calls
 * notifyDataSetChanged as its database listeners fill that vector, while setBusqueda narrows the
 * rows to a title-filtered copy. Every field of an event is written as text into the row's views,
 * so the click handlers rebuild an Evento from those views, not from the vector, before sending it
 * to DetalleActivity or EditarActivity. The checkbox adds or removes the user's sign-up in the
 * database and sets or cancels an alarm, and the overflow button opens a share, edit and delete
 * menu that depends on whether the user created the event.
 */
package cfp.upv.myapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.comun.GestorNotificaciones;
import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.pojo.Evento;
import cfp.upv.myapplication.pojo.Usuario;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;

    public class AdaptadorEventos extends RecyclerView.Adapter<AdaptadorEventos.ViewHolder> {

        private LayoutInflater inflador;
        /**
         * Static so that the static ViewHolder can use it in its handlers; each constructor call
         * overwrites it, so every adapter uses the context of the one created last. Aplicacion
         * passes the application context.
         */
        private static Context contexto;
        /**
         * Static for the same reason: the ViewHolder's popup needs app.getTablonActivity() as its
         * anchor context.
         */
        static Aplicacion app;
        /**
         * Starts as the same Vector that Aplicacion keeps in vectorDeportes, so rows it adds
         * appear here; after a non-empty search it points to a separate filtered vector.
         */
        protected Vector<Evento> vectorEventos;
        /**
         * Null until setBusqueda runs; recalculaFiltro dereferences it, so setBusqueda must be
         * called first.
         */
        private String busqueda;
        private boolean apuntado;
        private boolean misEventos;

        /**
         * Constructor
         * @param context
         * @param vectorEventos
         * @param app
         */
        public AdaptadorEventos(Context context, Vector<Evento> vectorEventos,Aplicacion app) {
            inflador = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.vectorEventos = vectorEventos;
            contexto=context;
            this.app=app;
        }

        /**
         * Mostrar Toast
         * @param mensaje
         */
        private void mostrarToast(String mensaje){
            Toast.makeText(contexto,mensaje, Toast.LENGTH_SHORT).show();
        }

        /**
         * Hacer búsqueda
         * @param busqueda
         */
        public void setBusqueda(String busqueda){
            // Lowercased once here so the filter can compare it against lowercased titles, e.g.
            // "PARTIDO" matches the title "Gran Partido". A null argument throws here.
            this.busqueda=busqueda.toLowerCase();
            recalculaFiltro();
        }

        //filtra por título los eventos de la aplicación; sin búsqueda vuelve a mostrarlos todos
        public void recalculaFiltro(){
            // The filtered rows go in a new vector, so the application's vector is left as it was.
            vectorEventos= app.getVectorDeportes();
            // With an empty search the application's own vector is shown, so later additions from
            // Firebase stay visible without filtering again.
            if (!busqueda.equals("")) {
                vectorEventos= new Vector<>();
                for (Evento e : app.getVectorDeportes()) {
                    if (e.titulo.toLowerCase().contains(busqueda)) vectorEventos.add(e);
                }
            }
            Log.d("JCP....","buscar");
            // Needed because vectorEventos may now be a different object and the RecyclerView only
            // learns of that through this call.
            notifyDataSetChanged();
        }

        /**
         * Devolver el holder
         * @param parent
         * @param viewType
         * @return holder
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflador.inflate(R.layout.elemento_selector, null);
            // Final so the click listener reads this holder's views when the tap happens, which
            // means it sees whatever event is bound to the row at that moment.
            final ViewHolder vh = new ViewHolder(v);

            //set listener to row
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.setSelected(true);
                    //en la activity de detalles hay un adaptador que lee el evento
                    Intent intent = new Intent(contexto, DetalleActivity.class);
                    // Required because contexto is not an Activity; starting an activity from a
                    // non-activity context without this flag throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    //creo un objeto
                    Evento evSel=new Evento();

                    //cargar su valores desde las vistas del holder

                    String ap=vh.apuntados.getText().toString().trim();
                    // The count is shown as number plus a trailing space (see onBindViewHolder),
                    // so trim is needed before parsing; "3 " gives 3.
                    evSel.setNumapuntados(Integer.parseInt(ap));
                    if (vh.chkApuntado.isChecked()) {
                        evSel.setbApuntado(true);
                    } else {
                        evSel.setbApuntado(false);
                    }

                    // The date view holds fecha and hora joined by one space, so splitting on
                    // spaces gives them back in order; if fecha itself held a space, hora would
                    // receive its second word.
                    StringTokenizer strTok = new StringTokenizer(vh.fecha.getText().toString(), " ");
                    if (strTok.hasMoreElements()) {
                        evSel.setFecha(strTok.nextToken());
                    }
                    if (strTok.hasMoreElements()) {
                        evSel.setHora(strTok.nextToken());
                    }
                    evSel.setclave(vh.clave.getText().toString());
                    evSel.setDescripcion(vh.descripcion.getText().toString());
                    evSel.setDeporte(vh.deporte.getText().toString());
                    evSel.setIdCreador(vh.idCreador.getText().toString());
                    // The view holds "" + double, so parseDouble reverses it, e.g. "39.48" gives
                    // 39.48; non-numeric text throws NumberFormatException.
                    evSel.setLatitud(Double.parseDouble(vh.latitud.getText().toString()));
                    evSel.setLongitud(Double.parseDouble(vh.longitud.getText().toString()));
                    evSel.setLugar(vh.lugar.getText().toString());
                    evSel.setTitulo(vh.titulo.getText().toString());
                    intent.putExtra("Evento", evSel);
                    contexto.startActivity(intent);
                }
            });
            return vh;
        }

        /**
         * Cargar el holder
         * @param holder
         * @param posicion
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int posicion) {
            //primero crea el evento
            final Evento evento = vectorEventos.elementAt(posicion);

            //luego le suelta los datos
            holder.titulo.setText(evento.titulo);
            holder.descripcion.setText(evento.descripcion);
            // Joined with one space because the row click and edit handlers split on that space to
            // recover both values.
            holder.fecha.setText(evento.fecha + " " + evento.getHora());
            // The trailing space is stripped again by trim() before parseInt in the row click
            // handler.
            holder.apuntados.setText(evento.getNumapuntados() + " ");
            holder.latitud.setText(""+ evento.getLatitud());
            holder.longitud.setText(""+ evento.getLongitud());
            holder.clave.setText(evento.getClave());
            holder.idCreador.setText(evento.getIdCreador());
            holder.deporte.setText(evento.getDeporte());
            // The icon resource is chosen from the sport name through Utils.getIcoDeporte.
            holder.imgDporte.setImageResource(Utils.getIcoDeporte(evento.getDeporte()));

            holder.lugar.setText(evento.lugar);
            // setChecked does not fire an OnClickListener, so binding a row writes nothing to the
            // database; only a user tap reaches the listener below.
            holder.chkApuntado.setChecked(evento.isbApuntado());

            //hay que poner el listener del chKApuntado
            holder.chkApuntado.setOnClickListener(new View.OnClickListener() {

                // Set again on every bind, so the listener always captures the evento now at this
                // position, not one from a recycled binding.
                @Override
                public void onClick(View v) {
                    //comprobamos si apuntamos o desapuntamos
                    if (holder.chkApuntado.isChecked()) { //toca True
                        holder.apuntados.setText(evento.getNumapuntados() + " ");

                        //programamos la alarma
                        GestorNotificaciones gn = new GestorNotificaciones();
                        // The alarm is set up for this event when the user signs up and cancelled
                        // in the other branch.
                        gn.programarAlarma(evento, contexto);

                        //apuntamos el evento.
                        DatabaseReference rootRef = Utils.getDatabase().getReference();
                        // The value "1" is what Aplicacion's default tab query matches with
                        // equalTo("1"), and the existence of this child is what marks the event as
                        // joined when it is loaded.
                        rootRef.child("eventos").child(evento.clave).child("apuntado_" + Usuario.id).setValue("1");
                        // Keeps a per-user index of joined events under "apuntados";
                        // Aplicacion.comprobarExistenDatos queries this node.
                        rootRef.child("apuntados").child(Usuario.id).child(evento.clave).setValue("apuntado");
                        // The user's name and email are stored next to the event keys under the
                        // same user node.
                        rootRef.child("apuntados").child(Usuario.id).child("nombre").setValue(Usuario.nombre);
                        rootRef.child("apuntados").child(Usuario.id).child("email").setValue(Usuario.email);

                    } else { //toca false
                        holder.apuntados.setText(evento.getNumapuntados() + " ");
                        DatabaseReference rootRef = Utils.getDatabase().getReference();
                        // Only a reference is built here; both paths are removed below, the user
                        // index first and then the mark on the event.
                        DatabaseReference eventos = rootRef.child("eventos").child(evento.clave).child("apuntado_" + Usuario.id);
                        //borra el evento del nodo del usuario en apuntados
                        rootRef.child("apuntados").child(Usuario.id).child(evento.clave).removeValue();
                        // luego borra la marca de apuntado en el evento
                        eventos.removeValue();

                        //cancelamos la alarma
                        GestorNotificaciones gn = new GestorNotificaciones();
                        gn.cancelarAlarma(evento, contexto);
                    }
                }
            });
        }

        /**
         * Devolver número de items del vector
         * @return número de items del vector
         */
        @Override
        public int getItemCount() {
            // Returns 0 when no vector is set, so the RecyclerView shows no rows.
            return vectorEventos != null ? vectorEventos.size() : 0;
        }

        /**
         * Holder
         */
        public static class ViewHolder extends RecyclerView.ViewHolder implements
            PopupMenu.OnMenuItemClickListener, View.OnClickListener{
            public ImageView imgDporte;
            public TextView titulo;
            public TextView fecha;
            public TextView descripcion;
            public TextView apuntados;
            public TextView lugar;
            public TextView clave;
            public TextView idCreador;
            public TextView latitud;
            public TextView longitud;
            public CheckBox chkApuntado;
            private ShareActionProvider mShareActionProvider;
            public TextView deporte;
            public ImageButton imgMore;


            /**
             * Asigna el intent de compartir al proveedor, si existe
             * @param shareIntent
             */
            private void setShareIntent(Intent shareIntent) {
                if (mShareActionProvider != null) {
                    mShareActionProvider.setShareIntent(shareIntent);
                }
            }


            /**
             * Constructor
             * @param itemView
             */
            public ViewHolder(View itemView) {
                super(itemView);

                imgDporte=(ImageView)itemView.findViewById(R.id.imgPortada);
                // CENTER_INSIDE scales the icon down to fit the view without cropping it.
                imgDporte.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                titulo = (TextView) itemView.findViewById(R.id.titulo);
                fecha = (TextView) itemView.findViewById(R.id.txtFecha);
                descripcion = (TextView) itemView.findViewById(R.id.txtDescripcion);
                apuntados = (TextView) itemView.findViewById(R.id.txtNumAp);
                lugar = (TextView) itemView.findViewById(R.id.txtLugar);

                clave=(TextView)itemView.findViewById(R.id.txtClave);
                idCreador=(TextView)itemView.findViewById(R.id.txtIdCreador);
                latitud=(TextView)itemView.findViewById(R.id.txtLatitud);
                longitud=(TextView)itemView.findViewById(R.id.txtLongitud);

                chkApuntado = (CheckBox) itemView.findViewById(R.id.chkApuntado);
                deporte =(TextView)itemView.findViewById(R.id.txtDeporte);

                imgMore=(ImageButton)itemView.findViewById(R.id.btnMore);
                // The holder is its own click listener; onClick checks the view id so only this
                // button opens the popup.
                imgMore.setOnClickListener(this);
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Consumes the item and does nothing; the popup's real handling is the anonymous
                // listener set in onClick.
                return true;
            }

            /**
             * Mostrar / ocultar menú
             * @param view
             */
            @Override
            public void onClick(final View view) {
                //este botón lanza todos lo popup del sistema
                if(view.getId()==imgMore.getId()){
                    //se le pasa la vista de dónde debe salir el popup
                    PopupMenu popup = new PopupMenu(app.getTablonActivity(), view);
                    //creador o no
                    if (idCreador.getText().toString().equals(Usuario.getId())) {
                        // The creator's menu is used when the row's idCreador equals the current
                        // user's id; everyone else gets the user menu.
                        popup.getMenuInflater().inflate(R.menu.menulistacreador, popup.getMenu());
                    }
                    else{
                        popup.getMenuInflater().inflate(R.menu.menulistauser, popup.getMenu());
                    }

                    //aqui activamos los iconos
                    try {
                        // Reads PopupMenu's private "mPopup" field through reflection to call
                        // setForceShowIcon, since the popup would otherwise hide item icons; any
                        // failure is swallowed and the menu simply shows without icons.
                        Field mFieldPopup=popup.getClass().getDeclaredField("mPopup");
                        mFieldPopup.setAccessible(true);
                        MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
                        mPopup.setForceShowIcon(true);
                    } catch (Exception e){
                    }

                    //hacer el compartir con el intent
                    MenuItem item=popup.getMenu().findItem(R.id.itemcompartir);
                    // Both menu resources must define itemcompartir with a ShareActionProvider,
                    // since the result is used below without a null check.
                    ShareActionProvider mShareActionProvider=(ShareActionProvider)
                    MenuItemCompat.getActionProvider(item);

                    //intent para compartir el título y la fecha del evento
                    Intent ShareIntent = new Intent(Intent.ACTION_SEND);
                    ShareIntent.setAction(Intent.ACTION_SEND);
                    ShareIntent.setType("text/plain");
                    // Shared text is the recommendation string followed by the title, a space and
                    // the date text, e.g. title "Gran Partido" with date text "D H" gives
                    // "<string>Gran Partido D H".
                    ShareIntent.putExtra(Intent.EXTRA_TEXT, contexto.getResources().getString(R.string.sportsmeetrecomiendo)
                            + titulo.getText() + " " + fecha.getText().toString());
                    mShareActionProvider.setShareIntent(ShareIntent);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Deleting is not done at once: a Snackbar asks for confirmation, and
                            // only pressing its "si" action runs the removal; if the Snackbar
                            // times out nothing changes.
                            if(item.getItemId()==R.id.itemborrar){
                                //saco un snackbar para confirmar el borrado
                                Snackbar.make(view, contexto.getResources().getString(R.string.estasseguro),
                                        Snackbar.LENGTH_LONG).setAction(contexto.getResources().getString(R.string.si),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The key comes from the row's clave view, which
                                                // onBindViewHolder filled from the event.
                                                String strClave=clave.getText().toString();
                                                DatabaseReference rootRef = Utils.getDatabase().getReference();

                                                //1. quitamos el evento de la base de datos
                                                DatabaseReference evento=rootRef.child("eventos").child(strClave);
                                                // Removing the node makes Aplicacion's
                                                // onChildRemoved recheck the key and then drop the
                                                // event from its vector.
                                                evento.removeValue();

                                                //2. borramos la ruta del evento
                                                DatabaseReference rutas = rootRef.child("rutas").child("ruta_"+strClave);
                                                if (rutas!=null){
                                                    rutas.removeValue();
                                                }

                                                //borra imagen
                                                StorageReference imgRef=FirebaseStorage.getInstance().getReference();
                                                // Images are stored under the event key, e.g. key
                                                // "abc" maps to "images/evento_abc.jpg".
                                                StorageReference desertRef = imgRef.child("images/evento_"+strClave+".jpg");

                                                //Borramos la imagen mediante el ID del Evento igual a la clave primaria
                                                desertRef.delete();

                                                //notificamos el borrado
                                                GestorNotificaciones gestorNot=new GestorNotificaciones();
                                                // The third argument is the sport with spaces turned
                                                // into underscores, e.g. "tenis de mesa" becomes
                                                // "tenis_de_mesa".
                                                gestorNot.sendMessage(
                                                        contexto.getResources().getString(R.string.eventoborrado),
                                                        titulo.getText().toString(),
                                                        deporte.getText().toString().replaceAll(" ","_")
                                                );
                                            }
                                        }).show();

                            }
                            //editar
                            if (item.getItemId() == R.id.itemeditar) {
                                //lanzar la activity de para editar
                                Intent intent = new Intent(contexto, EditarActivity.class);
                                // Needed for the same reason as in the row click: contexto is not
                                // an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                //creo un objeto
                                Evento evSel = new Evento();

                                //cargar su valores desde las vistas del holder
                                StringTokenizer strTok = new StringTokenizer(fecha.getText().toString(), " ");
                                // Same rebuilding as the row click: the date view is split back
                                // into fecha and hora on the space.
                                if (strTok.hasMoreElements()) {
                                    evSel.setFecha(strTok.nextToken());
                                }
                                if (strTok.hasMoreElements()) {
                                    evSel.setHora(strTok.nextToken());
                                }
                                evSel.setclave(clave.getText().toString());
                                evSel.setDescripcion(descripcion.getText().toString());
                                evSel.setDeporte(deporte.getText().toString());
                                evSel.setIdCreador(idCreador.getText().toString());
                                // Parses the text written by onBindViewHolder from the double
                                // value; non-numeric text throws here.
                                evSel.setLatitud(Double.parseDouble(latitud.getText().toString()));
                                evSel.setLongitud(Double.parseDouble(longitud.getText().toString()));
                                evSel.setLugar(lugar.getText().toString());
                                evSel.setTitulo(titulo.getText().toString());
                                intent.putExtra("Evento", evSel);
                                contexto.startActivity(intent);
                            }
                            // Returning true for every item marks the click as handled, including
                            // share and unknown items.
                            return true;
                        }
                    });
                    popup.show();
                }
            }


    }
}
