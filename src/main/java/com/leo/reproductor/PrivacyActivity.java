/*
 * Builds a privacy screen on XplayScreen that mixes text blocks with action buttons, which appear
 * in the order they are added. The buttons open an external policy page, notification settings,
 * app permission settings and the ad privacy options of Google's User Messaging Platform. Two
 * local actions clear the search history setting and forget cancelled downloads. The activity
 * keeps no state of its own; every action goes through another class or a system screen.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class PrivacyActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        XplayScreen screen = new XplayScreen(this, "Política de privacidad",
                "Xplay · datos locales y servicios externos");
        // Opens the policy page in whichever app handles ACTION_VIEW for web links.
        screen.content.addView(screen.button("Política de Acme Studio", () -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://acme-studio.example/privacy/")))));
        screen.content.addView(screen.button("Notificaciones de reproducción y descargas",
                () -> NotificationAccess.openSettings(this)));
        screen.message("Responsable", "Acme Studio · Ana Pérez, Uruguay. El contacto de privacidad está disponible en la política de Acme Studio.");
        screen.message("Biblioteca local", "Xplay usa el permiso de audio para mostrar tu música. Los videos y las portadas se seleccionan con el selector de Android: solo se accede a los archivos elegidos. También puedes importar audio sin conceder acceso a toda la biblioteca." );
        screen.message("Contenido online", "Al buscar, reproducir o descargar online se conecta con el proveedor del contenido, que recibe la consulta o URL solicitada y la dirección IP de la conexión. Tu biblioteca local no se envía. Xplay no crea cuentas de usuario ni requiere iniciar sesión en YouTube.");
        screen.message("Publicidad de Google AdMob", "El SDK de Google puede recopilar y compartir dirección IP (ubicación aproximada), interacciones con la app y los anuncios, datos de diagnóstico e identificadores del dispositivo, incluido el ID publicitario cuando está disponible. Los usa para publicidad, medición, análisis y prevención del fraude. El SDK transmite estos datos cifrados mediante TLS. Esta versión solicita anuncios no personalizados y no muestra un formulario de consentimiento automáticamente.");
        screen.content.addView(screen.button("Privacidad de Google", () -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://policies.google.com/privacy")))));
        screen.content.addView(screen.button("Opciones de privacidad publicitaria", () -> {
            // Consent information is refreshed with requestConsentInfoUpdate before its
            // privacy-options status is read. The form is shown only when that status is REQUIRED;
            // otherwise a toast says no options are available, and a failed update shows a
            // connection toast.
            ConsentInformation consent = UserMessagingPlatform.getConsentInformation(this);
            consent.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(), () -> {
                if (consent.getPrivacyOptionsRequirementStatus()
                        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                    // The form callback receives a non-null error only when the form could not be
                    // shown, and only that case shows a toast.
                    UserMessagingPlatform.showPrivacyOptionsForm(this, error -> {
                        if (error != null) Toast.makeText(this, "No se pudieron cargar las opciones",
                                Toast.LENGTH_SHORT).show();
                    });
                } else Toast.makeText(this, "No hay opciones adicionales disponibles en este momento",
                        Toast.LENGTH_SHORT).show();
            }, error -> Toast.makeText(this, "Revisa tu conexión e inténtalo de nuevo",
                    Toast.LENGTH_SHORT).show());
        }));
        screen.message("Descargas", "Los parciales se guardan de forma privada. Android 10 o superior: archivos finales en Descargas/Xplay. Android 8 y 9: carpeta externa de la app. Quitar del historial conserva el archivo completado; cancelar elimina el parcial.");
        screen.message("Cast", "Solo al enviar un archivo se abre una ruta temporal en tu red local. La ruta se cierra al salir de la pantalla Cast. El receptor necesita estar en la misma red.");
        screen.message("Conservación y eliminación", "La biblioteca, listas, historial y preferencias se conservan en el teléfono hasta que los cambies o borres los datos de Xplay desde los ajustes de Android. Los archivos guardados en Descargas permanecen y puedes eliminarlos con el gestor de archivos. Google gestiona los datos publicitarios según su política de privacidad. Puedes restablecer o eliminar el ID publicitario desde los ajustes de privacidad de Android.");
        // Opens the system details screen for this package, where the user can change its
        // permissions.
        screen.content.addView(screen.button("Gestionar permisos", () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())))));
        screen.content.addView(screen.button("Limpiar historial de busqueda local", () -> {
            // Overwrites the "search_history" setting; the store is closed as soon as the write is
            // done.
            try (FeatureStore store = new FeatureStore(this)) { store.putSetting("search_history", ""); }
            Toast.makeText(this, "Historial eliminado", Toast.LENGTH_SHORT).show();
        }));
        screen.content.addView(screen.button("Eliminar parciales cancelados", () -> {
            DownloadManager manager = DownloadManager.get(this);
            // Only jobs whose state is "cancelada" are forgotten through the manager, and no toast
            // confirms it.
            for (DownloadRepository.Job job : manager.repository.all()) {
                if ("cancelada".equals(job.state)) manager.forget(job.id);
            }
        }));
    }
}
