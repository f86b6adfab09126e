/*
 * Runs DbManager against the host application's default connection, recreating the milefen_account
 * table first. The nested Account shows the annotations at work: accountId is the @Auto @Id key
 * under column account_id, name and balance map by field name, and note is @Transient. The test
 * saves one row, expects the generated key to be written back, reads the row again by that key,
 * and expects null for a key that has no row.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.milefen.database.annotations.Auto;
import com.milefen.database.annotations.Column;
import com.milefen.database.annotations.Id;
import com.milefen.database.annotations.Table;
import com.milefen.database.annotations.Transient;
import com.milefen.database.service.DbManager;
import com.milefen.database.utils.Template;
import com.milefen.model.MilefenConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Job 11 on the local MariaDB of application.yml, through the request-scoped bean.
 */
@SpringBootTest(classes = HostApplication.class)
class DbManagerTest {

    @Table(name = "milefen_account")
    static class Account {
        @Id
        @Auto
        @Column(name = "account_id")
        Long accountId;
        String name;
        int balance;
        @Transient
        String note;
    }

    @Autowired
    MilefenConfig milefenConfig;

    @Autowired
    DbManager dbManager;

    @Test
    void savedObjectGetsItsIdAndReadsBack() throws Exception {
        // A separate JdbcTemplate on the same properties drops and recreates the table on each
        // run, so the schema matches Account and the auto-increment key starts afresh.
        new Template().getTemplate(milefenConfig.getDefaultConnection().getProperties()).execute(
                "CREATE OR REPLACE TABLE milefen_account (account_id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), balance INT)");
        Account account = new Account();
        account.name = "ana";
        account.balance = 12;
        account.note = "not a column";
        dbManager.save(account);
        assertNotNull(account.accountId);

        Account read = dbManager.getById(account.accountId, Account.class);
        assertEquals(account.accountId, read.accountId);
        assertEquals("ana", read.name);
        assertEquals(12, read.balance);
        assertNull(read.note);
        // The table was empty before this save, so the id after the one just generated has no row.
        assertNull(dbManager.getById(account.accountId + 1, Account.class));
    }
}
