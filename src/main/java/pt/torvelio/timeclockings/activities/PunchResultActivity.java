package pt.torvelio.timeclockings.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.classes.Constants;

/**
 * Activity responsible for displaying personnel registration result
 * Activity responsavel por mostrar o resultado do registo do pessoal
 */
public class PunchResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupActionBar(); // Sets up ActionBar in order to add an up button
                          // Configura a ActionBar de forma a adicionar um botao "up"

        Display display = getWindowManager().getDefaultDisplay();

        final ImageView iv = (ImageView) findViewById(R.id.imageView);
        ViewGroup.LayoutParams params = iv.getLayoutParams(); // Gets the size of the imageview // Obtem o tamanho da imageview
        int height  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Constants.ACTIVITY_HEIGHT_2, getResources().getDisplayMetrics()); // Converts from DIP to PIX
                                                                                  // Converte de DIP para PIX
        params.height = display.getHeight() - height; // Sets the height equal to the height screen area, without the top bar and inferior buttons
                                                      // Define a altura igual á altura da area do ecra, sem a barra superior e botoes inferiores

        TextView textView = (TextView) findViewById(R.id.tvInfo);

        // Shows the data received
        // Mostra os dados recebidos
        Bundle vars = getIntent().getExtras();
        if (vars != null) {
            String szName;
            if (Integer.parseInt(vars.getSerializable(Constants.RESULT).toString()) == Constants.CLOCKING_OK) {
                iv.setImageResource(R.drawable.ok_splash);
                szName = getString(R.string.stFuncionario) + ": " + vars.getSerializable(Constants.NOME).toString();
                textView.setText(szName);
            } else {
                iv.setImageResource(R.drawable.error_splash);
                textView.setText(getString(R.string.stErroNotFound));
            }
        }

        // Timer set for 3 seconds
        // Temporizador definido para 3 segundos
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                finish();
                t.cancel();
            }
        }, 3000);
    }

    /**
     * Sets up ActionBar in order to add an up button
     * Configura a ActionBar de forma a adicionar um botao "up"
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) { // If "up" is pressed in the ActionBar // Se o botao "up" da ActionBar for clicado
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
