package pt.torvelio.timeclockings.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.adapters.AdapterLVEmployees;
import pt.torvelio.timeclockings.adapters.ItemLVEmployees;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.Employee;
import pt.torvelio.timeclockings.classes.Initializations;

/**
 * Activity responsible for the personnel registration
 * Activity responsável pelo registo do pessoal
 */
public class EmployeesActivity extends AppCompatActivity {

    /**
     * ListView with employees
     * ListView com os funcionarios
     */
    private ListView lvEmployees;

    /**
     * Operation identification
     * Identificacao da operacao
     */
    private int nIdOperation;

    /**
     * Employees list
     * Lista de funcionarios
     */
    private ArrayList<Employee> alEmployees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String szName;
        boolean bCheckEmployeeTerminal = false;

        setContentView(R.layout.activity_employees);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupActionBar(); // Sets up ActionBar in order to add an up button
                          // Configura a ActionBar de forma a adicionar um botao "up"

        Bundle vars = getIntent().getExtras();
        if (vars != null)
            nIdOperation = Integer.parseInt(vars.getSerializable(Constants.OPERATION).toString());

        alEmployees = Initializations.getInstance(this).getAlEmployees();
        lvEmployees = (ListView) findViewById(R.id.lvEmployees);

        // If the operation exists, that is, not accessed directly from the menu, verify if it corresponds to the template registration
        // Se a operaçáo existir, ou seja, nao é feito acesso directo a partir do menu, verifica se corresponde ao registo de templates
        if (nIdOperation > 0) {
            szName = getString(R.string.stEscolhaFuncionario);
            Toast.makeText(this, szName, Toast.LENGTH_SHORT).show();
            if (nIdOperation == Constants.OP_CAMERA_TEMPLATE)
                bCheckEmployeeTerminal = true;
        }

        // Checks if the employee has access to this terminal
        // Verifica se o funcionario tem acesso a este terminal
        if (bCheckEmployeeTerminal) {
            ArrayList<Integer> alEmployeesTerminals = Initializations.getInstance(this).getAlEmployeesTerminals();
            ArrayList<Employee> alEmployeesAccess = new ArrayList<>();
            for (int i = 0; i < alEmployees.size(); i++) {
                if (alEmployeesTerminals.contains(alEmployees.get(i).getId()))
                    alEmployeesAccess.add(alEmployees.get(i));
            }
            alEmployees = alEmployeesAccess;
        }
        createAdapter();

        lvEmployees.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (nIdOperation == Constants.OP_CAMERA_TEMPLATE) {
                    FaceRecognitionActivity.setTemplateOperation(nIdOperation,
                            alEmployees.get(position).getName(), alEmployees.get(position).getId());
                    finish();
                }
            }
        });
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

    /**
     * Fill ListView with employees list
     * Preenche a ListView com a lista de funcionarios
     */
    private void createAdapter() {
        AdapterLVEmployees adapter;
        ArrayList<ItemLVEmployees> alItemLVEmployees = new ArrayList<>();

        for (int i = 0; i < alEmployees.size(); i++) {
            alItemLVEmployees.add(new ItemLVEmployees(alEmployees.get(i).getName(),
                    String.format("%s %s", getString(R.string.stUltimaMarcacao),
                            alEmployees.get(i).getData()), alEmployees.get(i).getTemplates().size() > 0));
        }

        adapter = new AdapterLVEmployees(this, alItemLVEmployees);
        lvEmployees.setAdapter(adapter);
    }
}
