/*
 * Connects the app to the chat SDK running on Firebase. It sets up the SDK, reads and writes role
 * and access-code metadata on the current user, and stores questionnaires, doctor tasks and
 * purchases in the realtime database. Most methods act on ChatSDK.currentUser(), so initChatSDK
 * must have run and a user must be logged in first. The two background Completables call
 * initChatSDK themselves and complete quietly when no user is available. Metadata changes stay
 * local until forcePush saves and uploads the user. Doctor tasks flow from a thread's doctor_task
 * node through readDoctorTasks into DoctorTask.syncTasks, which mirrors them into the device
 * calendar owned by the user's stored account.
 */
package com.ralvivo.kidneystone.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Debug;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import co.chatsdk.core.dao.Message;
import co.chatsdk.core.dao.ThreadMetaValue;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.dao.UserMetaValue;
import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.session.Configuration;
import co.chatsdk.core.types.ConnectionType;
import co.chatsdk.core.utils.DisposableList;
import co.chatsdk.firebase.FirebaseNetworkAdapter;
import co.chatsdk.firebase.FirebasePaths;
import co.chatsdk.firebase.file_storage.FirebaseFileStorageModule;
import co.chatsdk.firebase.push.FirebasePushModule;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.ralvivo.kidneystone.ClientChatActivity;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.pool.Pool;
import com.ralvivo.kidneystone.pool.PoolCategory;
import com.ralvivo.kidneystone.pool.PoolQuestion;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everything.providers.android.calendar.CalendarProvider;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds only static helpers and constants, with no instance state. Database paths, meta keys and
 * role strings are repeated as literals across the methods, so renaming one means changing every
 * place it appears.
 */
public class ChatUtils {
    /**
     * Answer-type tags, each passed to addQuestion in createPools along with the question text.
     * The yes_no variants pair a yes/no answer with a date, text, number or list. TYPE_YES_NO's
     * stored value is "bool", not a name that matches the constant.
     */
    public static final String TYPE_DATE = "date";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_YES_NO = "bool";
    public static final String TYPE_YES_NO_DATE = "yes_no_date";
    public static final String TYPE_YES_NO_TEXT = "yes_no_text";
    public static final String TYPE_YES_NO_NUMBER = "yes_no_number";
    public static final String TYPE_YES_NO_DATE_TEXT_LIST = "yes_no_date_text_list";
    public static final String TYPE_KEY_VALUE_ARRAY = "key_value_array";
    public static final String TYPE_NUMBER = "number";

    /**
     * Looks up users through the email search index and collects every result before acting. When
     * the search completes, it picks the first user whose role meta is "admin",
     * case-insensitively. It adds that user as a contact, opens a private thread with them, and
     * posts the admin's contact card plus a registration notice. Later admins in the results are
     * ignored.
     */
    public static void addAdminContacts(MainActivity act) {
        final ArrayList<User> users = new ArrayList<>();
        //search the user by email
        ChatSDK.search().usersForIndexes("admin@mail.example", new String[]{"email"})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<User>() {

                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onNext(@NonNull User user) {
                    // Results are only buffered here, because the role check has to wait until the
                    // search has delivered everything.
                    users.add(user);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // A failed search is only logged, so no admin contact or thread is created and
                    // the caller is not told.
                    Timber.e(e);
                }

                @Override
                public void onComplete() {
                    // Matching admins need a non-empty role meta on the returned User object. A
                    // user whose role is missing or different is skipped.
                    for (User user : users) {
                        if ("admin".equalsIgnoreCase(user.metaStringForKey("role"))) {
                            // Contact creation and thread creation are nested, so the thread is
                            // opened only after addContact succeeds. Both disposables go into the
                            // activity's list, so they are released with it.
                            act.getDisposableList().add(ChatSDK.contact().addContact(user, ConnectionType.Contact)
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                                    //here we finish adding new contact
                                    act.getDisposableList().add(
                                        ChatSDK.thread()
                                            .createThread("",
                                                user,
                                                ChatSDK.currentUser())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doFinally((
                                                    ) -> {
                                                })
                                            .subscribe(thread -> {
                                                //create admin's user thread and send the contact card and initial message
                                                ChatSDK.contactMessage()
                                                    .sendMessageWithContact(user, thread);
                                                // The thread now exists, so the contact card goes
                                                // first and the text message second, both into the
                                                // same thread.
                                                String msg = ChatSDK.currentUser().getName() + " just register!";
                                                ChatSDK.thread()
                                                    .sendMessageWithText(msg, thread);
                                            }, Timber::e));
                                }, ChatSDK::logError));
                            // Stops after the first admin, so at most one contact and one thread
                            // are created per call.
                            break;
                        }
                    }
                }
            });
    }

    /**
     * Runs when subscribed and posts a local notification for each private thread whose last
     * message is unread and was added less than three days ago. It completes without doing
     * anything when no logged-in user can be restored. Any exception is logged and passed to the
     * subscriber as an error.
     */
    public static Completable checkNewMessagesInBackground(Context context) {
        return Completable.create(emitter -> {
            try {
                Timber.v("Start checkNewMessagesInBackground ");

                // A background start can find the SDK uninitialised or unauthenticated, so it is
                // initialised here before any thread lookups.
                if (ChatSDK.a() == null || ChatSDK.core() == null ||
                    ChatSDK.auth() == null || !ChatSDK.auth().isAuthenticated()) {
                    ChatUtils.initChatSDK(context);
                }
                // Initialisation can still leave no user, for example when nobody has logged in.
                // In that case the Completable finishes normally instead of failing.
                if (ChatSDK.core() == null || ChatSDK.currentUser() == null) {
                    emitter.onComplete();
                    return;
                }
                List<co.chatsdk.core.dao.Thread> threads = ChatSDK.thread().getThreads(ThreadType.Private);
                //notify user for each thread whose last message is not read and not old
                for (co.chatsdk.core.dao.Thread thread : threads) {
                    Timber.v("Thread " + thread.getDisplayName()
                        + ", read: " + thread.isLastMessageWasRead());
                    if (!thread.isLastMessageWasRead()) {
                        Message message = thread.lastMessage();
                        Calendar calendar = Calendar.getInstance();
                        // The cutoff is three calendar days before now. If now is the 10th at
                        // 12:00, the cutoff is the 7th at 12:00: a message added on the 8th
                        // triggers a notification, one from the 6th does not.
                        calendar.add(Calendar.DAY_OF_MONTH, -3);
                        //if message not old
                        if (thread.getLastMessageAddedDate().after(calendar.getTime())) {
                            // The notification text is the last message's text. Threads whose last
                            // message is already read never reach this call.
                            ResponceReceiver.notifyUserNewMessage(context, thread, message.getText());
                        }
                    }
                }
                emitter.onComplete();
            } catch (Exception e) {
                Timber.e(e);
                emitter.onError(e);
            }
        });
    }

    /**
     * Builds three questionnaires in memory and writes them with one multi-path update, each under
     * /pools/<uid>. Pools are made of categories, and categories are made of typed questions. The
     * uids are fixed strings, so running this again overwrites the same nodes instead of adding
     * copies.
     */
    public static void createPools() {
        // The Pool constructor takes a uid, a title and an intro text. The uid becomes the
        // database key used in poolMap below and in updatePoolQuestionData answer paths.
        Pool pool1 = new Pool("pool_000001", "Анкета Здоровья",
            "Для того, чтобы мы могли обеспечить Вам медицинское лечение соответственно Вашим " +
                "индивидуальным потребностям, нам необходима некоторая информация об общем состоянии " +
                "Вашего здоровья. Пожалуйста, заполните данную анкету. Предоставленная информация " +
                "составляет врачебную тайну и является конфиденциальной.");

        // Each PoolCategory receives its parent pool plus its own uid and title. It still has to
        // be attached with pool.addCategory, further down, to be included in toMap.
        PoolCategory category1_1 = new PoolCategory(pool1, "pool_000001_01", "ОБЩИЙ АНАМНЕЗ");
        category1_1.addQuestion("Как давно Вы болеете?", TYPE_DATE);
        category1_1.addQuestion("Какие основные у Вас жалобы?", TYPE_TEXT);
        category1_1.addQuestion("Повышалась ли у Вас температура, если да, то до каких цифр?", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания сердца Инфаркт миокарда (если да, указать дату)", TYPE_YES_NO_DATE);
        category1_1.addQuestion("Наличие кардиостимулятора", TYPE_YES_NO);
        category1_1.addQuestion("Заболевания сосудов (если да, указать каких)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Варикозное расширение вен ног", TYPE_YES_NO);
        category1_1.addQuestion("Инсульт (если да, указать дату)", TYPE_YES_NO_DATE);
        category1_1.addQuestion("Повышение артериального давления (если да, указать максимальные цифры)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания легких (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Туберкулез (активный или в анамнезе)", TYPE_YES_NO);
        category1_1.addQuestion("Бронхиальная астма (если да, указать препараты)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания желудочно-кишечного тракта (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания печени (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания почек (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания щитовидной железы, паращитовидных желез, других желез(если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Сахарный диабет (если да, указать препараты)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Травмы (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Сотрясение головного мозга (если да, указать дату)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Ушиб головного мозга (черепно-мозговая травма)", TYPE_YES_NO);
        category1_1.addQuestion("Эпилепсия и др. заболевания центральной и периферической нервной системы", TYPE_YES_NO);
        category1_1.addQuestion("Заболевания крови (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Нарушение свертываемости крови (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания уха, горла, носа (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Глаукома (повышение внутриглазного давления)", TYPE_YES_NO);
        category1_1.addQuestion("Заболевания костной системы, суставов (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Заболевания кожи (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Нейродермит", TYPE_YES_NO);
        category1_1.addQuestion("Проводились ли исследования на ВИЧ, гепатит В/С, сифилис (если да, указать дату)", TYPE_YES_NO_DATE);
        category1_1.addQuestion("Наблюдается потеря веса за последние 6 месяцев", TYPE_YES_NO);
        category1_1.addQuestion("Венерические заболевания (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Проводились ли переливания крови (если да, указать когда)", TYPE_YES_NO_DATE);
        category1_1.addQuestion("Выезжал(а) ли из страны за последние 6 месяцев (указать страны)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Проводилась лучевая терапия, химиотерапия за последние 10 лет", TYPE_YES_NO);
        category1_1.addQuestion("Операции (если да, указать когда и какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Хронические заболевания (если да, указать какие)", TYPE_YES_NO_TEXT);
        category1_1.addQuestion("Состоите ли Вы на учете", TYPE_YES_NO);
        category1_1.addQuestion("Бывает головокружения, потеря сознания, одышка при введении анестетиков или других лекарственных препаратов", TYPE_YES_NO);

        PoolCategory col1_allergicReaction = new PoolCategory(pool1,
            "pool_000001_02", "АЛЛЕРГИЧЕСКИЕ РЕАКЦИИ");
        col1_allergicReaction.addQuestion("На местные анестетики (если да, указать какие)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("На антибиотики (если да, указать какие)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("На гормональные препараты (если да, указать какие)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("На другие лекарственные препараты (если да, указать какие)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("На другие вещества (если да, указать какие)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("Нуждаетесь ли вы в больничном листе? (если да, укажите место работы и должность)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("Постоянно или периодически принимаю лекарственные препараты (если да, указать какие, дозировка, кратность приема)", TYPE_YES_NO_TEXT);
        col1_allergicReaction.addQuestion("Постоянно или периодически принимаете антикоагулянты и/или антиагреганты (Тромбо-АС, Аспирин кардио, Ацекардол, Кардиомагнил, Аспикор, КардиАСК, Клопидогрел, Тиклопидин, Варфарин, Прадакса, Эликвис, Эниксум, Ксарелто, Фенилин и др.)", TYPE_YES_NO);

        PoolCategory col1_uroAnamnesis = new PoolCategory(pool1,
            "pool_000001_03", "УРОЛОГИЧЕСКИЙ АНАМНЕЗ");
        col1_uroAnamnesis.addQuestion("Острая или тянущая боль в поясничной области", TYPE_YES_NO);
        col1_uroAnamnesis.addQuestion("Отходили ли когда-нибудь конкременты", TYPE_YES_NO);
        col1_uroAnamnesis.addQuestion("Окрашивание мочи кровью", TYPE_YES_NO);
        col1_uroAnamnesis.addQuestion("Затрудненное мочеиспускание", TYPE_YES_NO);
        col1_uroAnamnesis.addQuestion("Ощущение неполного опорожнения мочевого пузыря", TYPE_YES_NO);
        col1_uroAnamnesis.addQuestion("Резь и боль при мочеиспускании", TYPE_YES_NO);
        col1_uroAnamnesis.addQuestion("Недержание мочи", TYPE_YES_NO);


        PoolCategory col1_patients = new PoolCategory(pool1,
            "pool_000001_04", "ДЛЯ ПАЦИЕНТОВ");
        col1_patients.addQuestion("Впишите сами что считаете важным, например нарушение эрекции или снижение полового влечения",
            TYPE_YES_NO_TEXT);

        PoolCategory col1_forGirls = new PoolCategory(pool1,
            "pool_000001_05", "ДЛЯ ПАЦИЕНТОК");
        col1_forGirls.addQuestion("Беременны ли Вы (если да то укажите срок в неделях)", TYPE_YES_NO_NUMBER);
        col1_forGirls.addQuestion("Являетесь ли Вы кормящей матерью", TYPE_YES_NO);
        col1_forGirls.addQuestion("Постоянно или периодически принимаете противозачаточные препараты (если да, указать какие)", TYPE_YES_NO_TEXT);
        col1_forGirls.addQuestion("Дата последней менструации", TYPE_YES_NO_DATE);

        // Categories are added in display order. Their questions were already appended by
        // addQuestion above, in the order of the calls.
        pool1.addCategory(category1_1);
        pool1.addCategory(col1_allergicReaction);
        pool1.addCategory(col1_uroAnamnesis);
        pool1.addCategory(col1_patients);
        pool1.addCategory(col1_forGirls);

        Pool pool2 = new Pool("pool_000002", "Доброкачественная " +
            "аденома простаты (IPSS)",
            "Оценка состояния пациента с доброкачественной аденомой простаты " +
                "по международной шкале симптомов (IPSS)<br/>" +
                "Если сумма набранных Вами баллов превышает 7, это означает, что Вы имеете " +
                "расстройства мочеиспускания, по поводу которых целесообразно обратиться " +
                "к врачу-урологу.");
        // Key-value questions take an extra options string. Options are separated by "|", and each
        // option is a numeric key and a label joined by "~". The keys here run 0 to 5, and 0 to 6
        // in the last question.
        PoolCategory col2_ispsScale = new PoolCategory(pool2, "pool_000002_01",
            "Шкала IPSS");
        col2_ispsScale.addQuestion("1. Как часто в течение последнего месяца у Вас было " +
            "ощущение  неполного опорожнения мочевого пузыря после мочеиспускания?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);
        col2_ispsScale.addQuestion("2. Как часто в течение последнего месяца у Вас была потребность " +
            "мочиться чаще, чем через 2 часа после последнего мочеиспускания?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);

        col2_ispsScale.addQuestion("3. Как часто в течение последнего месяца у Вас имелось прерывистое мочеиспускание?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);

        col2_ispsScale.addQuestion("4. Как часто в течение последнего месяца Вам было трудно временно воздержаться от мочеиспускания?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);

        col2_ispsScale.addQuestion("5. Как часто в течение последнего месяца у Вас была слабая струя мочи?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);

        col2_ispsScale.addQuestion("6. Как часто в течение последнего месяца Вам приходилось натуживаться, чтобы начать мочеиспускание?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);

        col2_ispsScale.addQuestion("7. Как часто в течение последнего месяца Вам приходилось вставать ночью с постели, чтобы помочиться?",
            "0~Никогда|1~Реже, чем 1 раз в неделю|2~Реже,чем в половине случаев|3~Примерно в половине случаев|4~Чаще,чем в половине случаев|5~Почти всегда",
            TYPE_KEY_VALUE_ARRAY);

        col2_ispsScale.addQuestion("Как бы Вы отнеслись к тому, если бы Вам пришлось жить с имеющимися у Вас проблемеми с мнчеиспусканием до конца жизни?",
            "0~Прекрасно|1~Хорошо|2~Удовлетворительно|3~Смешанное чувство|4~Неудовлетворительно|5~Плохо|6~Очень плохо",
            TYPE_KEY_VALUE_ARRAY);

        // The intro text for pool2 contains an HTML line break, so whatever shows these intros has
        // to render markup.
        pool2.addCategory(col2_ispsScale);

        Pool pool3 = new Pool("pool_000003", "Анкета для оценки сексуального здоровья мужчины",
            "Анкета для оценки сексуального здоровья мужчины: МИЭФ-5<br/>" +
                "Данная анкета предназначена для оценки врачом-урологом сексуальной функции мужчины, " +
                "связанной со способностью достигать и поддерживать эрекцию, достаточную для совершения " +
                "удовлетворительного полового акта. Иными словами эта анкета является одним из диагностических " +
                "инструментов, которые позволяют узнать: не страдает ли данный мужчина эректильной дисфункцией " +
                "и если страдает, то в какой степени. Результаты заполнения анкеты МИЭФ — 5 могут быть " +
                "полноценно интерпретированы только на приеме врача, который прежде чем давать какие-то " +
                "оценки подробно изучит жалобы и историю заболевания пациента, осмотрит его, проведет " +
                "другие анализы и исследования, направленные на выявление причин ЭД. В связи с этим не " +
                "следует пытаться получить виртуальную интерпретацию анкеты МИЭФ — 5 и какие-либо " +
                "рекомендации по обследованию или лечению. Она предназначена только для того, чтобы Вам " +
                "было ее удобно распечатать, заполнить и принести на прием к врачу.");

        // The first MIEF-5 question's options start at key 1, while the others include a 0 option.
        PoolCategory col3_mief5 = new PoolCategory(pool3, "pool_000003_01", "МИЭФ-5");
        col3_mief5.addQuestion("1. Как Вы оцениваете степень Вашей уверенности в том, что Вы можете достичь и удержать эрекцию?",
            "1~Очень низкая|2~Низкая|3~Средняя|4~Высокая|5~Очень высокая",
            TYPE_KEY_VALUE_ARRAY);

        col3_mief5.addQuestion("2. Когда при сексуальной стимуляции у Вас возникала эрекция, как часто она была достаточной для введения полового члена во влагалище?",
            "0~Сексуальной активности не было|1~Почти никогда или никогда|2~Изредка (гораздо реже, чем в половине случаев)|3~Иногда (примерно в половине случаев)|4~Часто (гораздо чаще, чем в половине случаев)|5~Почти всегда или всегда",
            TYPE_KEY_VALUE_ARRAY);

        col3_mief5.addQuestion("3. При половом акте как часто Вам удавалось сохранять эрекцию после введения полового члена во влагалище?",
            "0~Не пытался совершить половой акт|1~Почти никогда или никогда|2~Изредка (гораздо реже, чем в половине случаев)|3~Иногда (примерно в половине случаев)|4~Часто (гораздо чаще, чем в половине случаев)|5~Почти всегда или всегда",
            TYPE_KEY_VALUE_ARRAY);

        col3_mief5.addQuestion("4. При половом акте было ли Вам трудно сохранять эрекцию до завершения полового акта?",
            "0~Не пытался совершить половой акт|1~Чрезвычайно трудно|2~Очень трудно|3~Трудно|4~Немного трудновато|5~Нетрудно",
            TYPE_KEY_VALUE_ARRAY);

        col3_mief5.addQuestion("5. При попытках совершить половой акт часто Вы были удовлетворены?",
            "0~Не пытался совершить половой акт|1~Почти никогда или никогда|2~Изредка (гораздо реже, чем в половине случаев)|3~Иногда (примерно в половине случаев)|4~Часто (гораздо чаще, чем в половине случаев)|5~Почти всегда или всегда",
            TYPE_KEY_VALUE_ARRAY);

        pool3.addCategory(col3_mief5);

        // Keys start with "/pools/" and are relative to the database root, so updateChildren
        // changes only these three nodes and leaves other children of the root untouched.
        Map<String, Object> poolMap = new HashMap<>();
        poolMap.put("/pools/" + pool1.getUid(), pool1.toMap());
        poolMap.put("/pools/" + pool2.getUid(), pool2.toMap());
        poolMap.put("/pools/" + pool3.getUid(), pool3.toMap());

        // The write result is not observed. Errors go unreported, and the method returns before
        // the write is confirmed.
        FirebasePaths.firebaseRef().updateChildren(poolMap);
    }

    /**
     * Adds num to the used-licences counter stored in the current user's metadata, then uploads
     * the user. Example: used 2, num 1 → stored as "3". The method returns true in every case.
     */
    public static boolean consumeDoctorCode(int num) {
        ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_DOCTOR_LICENSES_USED, "" + (getDocCodesUsed() + num));
        forcePush();
        return true;
    }

    /**
     * Gives the milliseconds left before the thread's "expiration_date" meta, an
     * epoch-milliseconds string. Example: expiry 1,000,000 with now 400,000 returns 600,000. A
     * past expiry gives a negative number, and a missing or empty value gives 0. A non-numeric
     * value makes Long.parseLong throw, and that exception is not caught here.
     */
    public static long expiredIn(co.chatsdk.core.dao.Thread thread) {
        String expireMillis = null;
        ThreadMetaValue value = thread.metaValueForKey("expiration_date");
        if (null != value) {
            expireMillis = value.getValue();
        }
        if (!StringUtils.isEmpty(expireMillis)) {
            long expirationDate = Long.parseLong(expireMillis);
            return  expirationDate - System.currentTimeMillis();
        }
        return 0;
    }

    /**
     * Purchased minus used licences, each read from user meta with missing values counted as 0.
     * Example: 10 purchased and 3 used leaves 7. The result goes negative if more were consumed
     * than purchased.
     */
    public static int getDocCodesLeft() {
        return getDocCodesPurchased() - getDocCodesUsed();
    }

    /**
     * The long from getMetaValueLong is narrowed to int, so values outside the int range wrap
     * around.
     */
    public static int getDocCodesPurchased() {
        return (int) getMetaValueLong(ChatSDK.currentUser(), MainActivity.META_KEY_DOCTOR_LICENSES);
    }

    public static int getDocCodesUsed() {
        return (int) getMetaValueLong(ChatSDK.currentUser(), MainActivity.META_KEY_DOCTOR_LICENSES_USED);
    }



    /**
     * Emits users whose doctor or referrer access code equals code. A matching existing contact
     * wins: it alone is emitted and the remote search is skipped. Otherwise the SDK search runs on
     * both code indexes and emits every result that is neither a contact nor the current user. The
     * outer work is subscribed on Schedulers.single().
     */
    public static Observable<User> findUserByCode(String code) {
        return Observable.<User>create(emitter -> {
            //first search the exact code in existing contact
            final List<User> contacts = ChatSDK.contact().contacts();
            // Contacts are checked in list order, and the doctor code is checked before the
            // referrer code. Matching is exact and case-sensitive, so the first contact with
            // either code ends the stream.
            for (User contact : contacts) {
                UserMetaValue value = contact.metaValueForKey("doctor_access_code");
                if (value != null && value.getValue() != null && code.equals(value.getValue())) {
                    emitter.onNext(contact);
                    emitter.onComplete();
                    return;
                }
                value = contact.metaValueForKey("referrer-access-code");
                if (value != null && value.getValue() != null && code.equals(value.getValue())) {
                    emitter.onNext(contact);
                    emitter.onComplete();
                    return;
                }
            }
            // These two index names have to be among the search indexes set in initChatSDK for the
            // server-side search to find anything.
            ChatSDK.search().usersForIndexes(code, new String[]{"doctor_access_code", "referrer-access-code"}).
                    observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<User>() {

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            System.out.println();
                        }

                        @Override
                        public void onNext(@NonNull User user) {
                            //ignore users in contact and myself
                            if (!contacts.contains(user) && !user.isMe())
                                emitter.onNext(user);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            emitter.onError(e);
                        }

                        @Override
                        public void onComplete() {
                            emitter.onComplete();
                        }
                    });
        }).subscribeOn(Schedulers.single());
    }


    /**
     * Saves the current user locally with update() and then uploads it with pushUser. Every meta
     * change in this class is followed by this call so the remote copy matches. The push result is
     * only logged, so callers cannot wait for it.
     */
    @SuppressLint("CheckResult")
    public static void forcePush() {
        ChatSDK.currentUser().update();//update the meta value
        ChatSDK.core().pushUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Timber.i("Force update user to remote db");
                }, throwable -> {
                    Timber.e(throwable, "Error update user");
                });
    }

    /**
     * Reads a meta string and parses it as a long. A null or empty value gives 0. A non-numeric
     * value such as "12abc" is logged and also gives 0, so callers cannot tell a bad value from a
     * missing one.
     */
    public static long getMetaValueLong(User user, String tag) {
        String strValue = user.metaStringForKey(tag);
        if (!StringUtils.isEmpty(strValue)) {
            try {
                long value = Long.parseLong(strValue);
                return  value;
            } catch (NumberFormatException e) {
                Timber.e(e);
            }
        }
        return 0;
    }

    /**
     * With isNew false, returns the stored doctor access code, which may be null if none was ever
     * made. With isNew true, replaces it with a fresh six-character code from
     * Tools.generateTempCode and records the creation time in epoch milliseconds. The change is
     * pushed before returning. Any previous code stops matching in findUserByCode.
     */
    public static String getPatientCode(boolean isNew) {
        String code = ChatSDK.currentUser().metaStringForKey("doctor_access_code");
        if (isNew) {
            code = Tools.generateTempCode(6);
            ChatSDK.currentUser().setMetaValue("doctor_access_code", code);
            ChatSDK.currentUser().setMetaValue("doctor_access_code_time",
                    "" + System.currentTimeMillis() );
            forcePush();
        }
        return code;
    }

    /**
     * Creates the referrer code lazily: the first call with no stored value generates and pushes
     * one, and later calls return the same code.
     */
    public static String getReferralCode() {
        String code = ChatSDK.currentUser().metaStringForKey("referrer-access-code");
        if (StringUtils.isEmpty(code)) {
            code = Tools.generateTempCode(6);
            ChatSDK.currentUser().setMetaValue("referrer-access-code", code);
            forcePush();
        }
        return code;
    }

    /** Check that current user has defined role */
    public static boolean hasRole() {
        // Any non-empty role string counts, even one that isRoleDoctor or isPatientRole would not
        // recognise.
        UserMetaValue roleTag = ChatSDK.currentUser().metaValueForKey("role");
        return (roleTag != null && roleTag.getValue() != null && roleTag.getValue().length() > 0);
    }

    /**
     * Initialises the chat SDK with the Firebase network adapter and the base interface adapter,
     * unless it is already authenticated in this session. Both background Completables call this
     * before touching threads.
     */
    public static void initChatSDK(Context context) {
        if (ChatSDK.a() != null && ChatSDK.auth() != null && ChatSDK.auth().isAuthenticatedThisSession())
            return;
        try {
            Configuration.Builder builder = new Configuration.Builder();
            // All data lives under the "prod" root path, so the FirebasePaths references used
            // elsewhere resolve beneath it.
            builder.firebaseRootPath("prod");
            // The connection stays open in the background, which the background checks depend on
            // to read threads and tasks.
            builder.disconnectFromFirebaseWhenInBackground(false)
                    .inboundPushHandlingEnabled(false);
            //users search indexes
            ArrayList<String> userIndexes = new ArrayList<>();
            // Search indexes: email serves addAdminContacts, and the two access-code keys serve
            // findUserByCode. Removing either breaks those lookups.
            userIndexes.add("name");
            userIndexes.add("email");
            userIndexes.add("phone");
            userIndexes.add("name-lowercase");
            userIndexes.add("doctor_access_code");
            userIndexes.add("referrer-access-code");

            builder.searchIndexes(userIndexes);
            builder.showLocalNotifications(true);
            builder.defaultUserAvatarUrl("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/files%2Fpatient.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
            builder.logoDrawableResourceID(R.drawable.ic_kidney_256);
            //debug mode only while a debugger is attached
            builder.debugModeEnabled(Debug.isDebuggerConnected());
            builder.pushNotificationImageDefaultResourceId(R.drawable.ic_kidney_small);
            builder.clientPushEnabled(true);
            builder.messageColorMe(context.getResources().getColor(R.color.whatsapp_color));
            builder.messageColorReply(context.getResources().getColor(R.color.white));
            // Everything configured in the builder takes effect here. Settings changed on the
            // builder after build() are not applied.
            ChatSDK.initialize(context,
                builder.build(),
                FirebaseNetworkAdapter.class,
                BaseInterfaceAdapter.class);

            // Redirect to our custom chat activity
            ChatSDK.ui().setChatActivity(ClientChatActivity.class);

            Timber.v("initChatSDK done");

        } catch (Exception e) {
            // A failure here is logged and not rethrown. Callers then see a null core or user and
            // stop.
            Timber.e(e, e.getLocalizedMessage());
        }
        // The file storage and push modules are activated even when initialisation failed above.
        FirebaseFileStorageModule.activate();

        FirebasePushModule.activate();
    }

    /**
     * Admins count as doctors here. Both checks ignore case and read the current user's role meta.
     */
    public static boolean isDoctorRole() {
        return "doctor".equalsIgnoreCase(ChatSDK.currentUser().metaStringForKey("role"))
                || "admin".equalsIgnoreCase(ChatSDK.currentUser().metaStringForKey("role"));
    }

    public static boolean isPatientRole() {
        return "patient".equalsIgnoreCase(ChatSDK.currentUser().metaStringForKey("role"));
    }

    /**
     * Writes each task under threadRef/doctor_task/<id> and completes after every write has been
     * acknowledged. Example: three tasks start the counter at 3, and the third successful callback
     * brings it to 0 and completes. Tasks without an id get a new push key, which is also stored
     * back on the task object.
     */
    public static Completable pushDoctorTasks(co.chatsdk.core.dao.Thread thread, List<DoctorTask> doctorTasks) {
        return Completable.create(emitter -> {
            // Completes once every write has succeeded; at once for an empty list.
            final int[] writesLeft = {doctorTasks.size()};
            if (writesLeft[0] == 0) {
                emitter.onComplete();
            }
            for (DoctorTask task : doctorTasks) {
                final DatabaseReference tasksRef = FirebasePaths.threadRef(thread.getEntityID())
                        .child("doctor_task");
                String uid = task.getEntityId();
                if (StringUtils.isEmpty(uid)) {
                    // push().getKey() makes a unique key on the client without a network call, so
                    // the task has an id before its write is acknowledged.
                    uid = tasksRef.push().getKey();
                    task.setEntityId(uid);
                }
                HashMap<String, Object> value = task.hashKeys();
                // Each field under its own path, so the questionnaire answers under pools stay.
                Map<String, Object> updateMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : value.entrySet())
                    updateMap.put(uid + "/" + entry.getKey(), entry.getValue());
                tasksRef.updateChildren(updateMap, (error, ref) -> {
                    if (error == null) {
                        if (--writesLeft[0] == 0) {
                            emitter.onComplete();
                        }
                    } else {
                        // Any failed write signals an error right away, even while other writes
                        // are still in flight.
                        emitter.onError(error.toException());
                    }
                });
            }
        }).subscribeOn(Schedulers.single());
    }

    /**
     * Raises the purchased-licences meta by num, records the purchase token in the database, then
     * uploads the user. Example: 5 purchased and num 10 are stored as "15". Returns true without
     * waiting for either write.
     */
    public static boolean purchaseDocCodes(Context context, int num, String token) {
        ChatSDK.currentUser().setMetaValue(MainActivity.META_KEY_DOCTOR_LICENSES, "" + (getDocCodesPurchased() + num));
        pushPurchases(num, token);
        forcePush();
        return true;
    }

    /**
     * Appends one purchase record under the current user's purchases node. The record holds the
     * token, the count and the local time as a dd.MM.yyyy HH:mm:ss string, stored under a fresh
     * push key so earlier purchases are not overwritten.
     */
    public static  void pushPurchases(int num, String token) {
        final DatabaseReference purchasesRef = FirebasePaths.userRef(ChatSDK.currentUserID()).child("purchases");
        Calendar cal = Calendar.getInstance();
        // The time string follows the device time zone and default locale, so records from
        // different devices are not directly comparable.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        String uid = purchasesRef.push().getKey();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("token", token);
        itemMap.put("count", num);
        itemMap.put("time_string", sdf.format(cal.getTime()));

        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put(uid, itemMap);
        purchasesRef.updateChildren(updateMap, (error, ref) -> {
            if (error == null) {
                Timber.v("Store purchase token done");
            } else {
                Timber.e(error.toException(), "Database error");
            }
        });
    }

    /**
     * Reads the thread's doctor_task node once and emits a single list, which is empty when the
     * node is missing, then completes. Each child key becomes a DoctorTask id, and its child map
     * is handed to the DoctorTask constructor.
     */
    public static Observable<List<DoctorTask>> readDoctorTasks(co.chatsdk.core.dao.Thread thread) {
        return Observable.<List<DoctorTask>>create(emitter -> {
            final DatabaseReference tasksRef = FirebasePaths.threadRef(thread.getEntityID())
                    .child("doctor_task");
            // keepSynced makes the Firebase client keep this path in its local cache, so later
            // single reads can be served from local data.
            tasksRef.keepSynced(true);

            tasksRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The node is cast to a map of maps without a check. A child that is not a map
                    // makes the DoctorTask construction below fail and reach the catch.
                    HashMap<String, HashMap<String, Object>> value = (HashMap<String, HashMap<String, Object>>)
                            dataSnapshot.getValue();
                    ArrayList<DoctorTask> list = new ArrayList<>();
                    if (value != null) {
                        Iterator<String> it = value.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            try {
                                HashMap<String, Object> val = value.get(key);
                                DoctorTask task = new DoctorTask(key, val);
                                list.add(task);
                            } catch (Exception excp) {
                                // The bad key is logged. The loop carries on and still calls
                                // onNext and onComplete, but RxJava ignores those after an error.
                                emitter.onError(excp);
                                Timber.d("Key: %s",key);
                            }
                        }
                    }
                    emitter.onNext(list);
                    emitter.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read, such as one blocked by security rules, is passed on as the
                    // Firebase exception.
                    System.out.println("The read failed: " + databaseError.getCode());
                    emitter.onError(databaseError.toException());
                }
            });
        }).subscribeOn(Schedulers.single());

    }

    /**
     * For a patient with a linked account, finds the device calendar owned by googleAccount and
     * syncs every private thread's doctor tasks into it. The work runs on a new plain thread so
     * the calendar provider query stays off the caller's thread. It returns at once when the
     * account is empty or the user is not a patient. Results are only logged.
     */
    public static void syncDoctorTasks(Context act, DisposableList dispList, String googleAccount) {
        if (StringUtils.isEmpty(googleAccount) || !isPatientRole()) {
            return;
        }
        new Thread(() -> {
            CalendarProvider calendarProvider = new CalendarProvider(act);
            me.everything.providers.android.calendar.Calendar calendar = null;
            List<me.everything.providers.android.calendar.Calendar> calendars =
                    calendarProvider.getCalendars().getList();
            for (me.everything.providers.android.calendar.Calendar cal : calendars) {
                // The owner account is compared without case, and the first matching calendar is
                // used.
                if (googleAccount.equalsIgnoreCase(cal.ownerAccount)) {
                    calendar = cal;
                    break;
                }
            }

            // A calendar id of 0 or less is treated as unusable, so nothing is synced.
            if (null != calendar && calendar.id > 0) {
                final me.everything.providers.android.calendar.Calendar calFinal = calendar;
                List<co.chatsdk.core.dao.Thread> threads = ChatSDK.thread().getThreads(ThreadType.Private);
                for (co.chatsdk.core.dao.Thread thread : threads) {
                    final ArrayList<DoctorTask> tasks = new ArrayList<>();
                    // Threads are handled independently and in parallel. Each thread buffers its
                    // tasks and starts syncTasks only when its read completes.
                    readDoctorTasks(thread).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<List<DoctorTask>>() {
                                @Override
                                public void onSubscribe(@NonNull Disposable d) {

                                }

                                @Override
                                public void onNext(@NonNull List<DoctorTask> list) {
                                    tasks.addAll(list);
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {
                                    // A failed read only logs, so that thread's tasks are skipped
                                    // while the other threads continue.
                                    Timber.e(e);
                                }

                                @Override
                                public void onComplete() {
                                    // syncTasks gets the same disposable list, so both the outer
                                    // subscription and any inner ones can be released together.
                                    dispList.add(DoctorTask.syncTasks(tasks, act, dispList, thread, calFinal.id)
                                            .subscribe(() -> {
                                                Timber.d("Synchronize all tasks done...");
                                            }, Timber::e)
                                    );
                                }
                            });
                }
            }
        }, "Synchronize doctor tasks")
                .start();
    }

    /**
     * Sync all tasks of the thread with the calendar
     * @param thread thread to sync
     * @param ctx context
     * @param dl list of disposables for disposing
     * @param calId calendar id
     * @return completable that completes when the thread is synchronized
     */
    public static Completable syncTaskForThread(co.chatsdk.core.dao.Thread thread, Context ctx,
                                              DisposableList dl, long calId) {
        // Reading starts only when the Completable is subscribed. This lets syncTasksInBackground
        // chain threads so each one starts after the previous finishes.
        return Completable.create(emitter -> {
            final ArrayList<DoctorTask> tasks = new ArrayList<>();
            readDoctorTasks(thread).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<DoctorTask>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onNext(@NonNull List<DoctorTask> list) {
                            tasks.addAll(list);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            Timber.e(e);
                            // A read failure ends this thread's Completable with an error, which
                            // also stops any chain built on it.
                            emitter.onError(e);
                        }

                        @Override
                        public void onComplete() {
                            // Completes only after DoctorTask.syncTasks finishes for the whole
                            // buffered task list of this thread.
                            dl.add(DoctorTask.syncTasks(tasks, ctx, dl, thread, calId)
                                    .subscribe(() -> {
                                        Timber.d("Synchronize thread " + thread.getName() + " done.");
                                        emitter.onComplete();
                                    }, e -> {
                                        Timber.e(e);
                                        emitter.onError(e);
                                    })
                            );
                        }
                    });
        });

    }

    /**
     * Background version of syncDoctorTasks. It restores the SDK and user if needed, then
     * completes without error when there is no user, no linked account, no patient role or no
     * usable calendar. Otherwise it syncs every private thread one after another and completes
     * when the last one finishes.
     */
    public static Completable syncTasksInBackground(Context context, DisposableList dl) {
        return Completable.create(emitter -> {
            try {
                Timber.v("Start syncTasksInBackground ");

                if (ChatSDK.a() == null || ChatSDK.core() == null ||
                        ChatSDK.auth() == null || !ChatSDK.auth().isAuthenticated()) {
                    ChatUtils.initChatSDK(context);
                }
                if (ChatSDK.core() == null || ChatSDK.currentUser() == null){
                    emitter.onComplete();
                    return;
                }
                // The account comes from the user's "google_account" meta, not from a parameter as
                // in syncDoctorTasks.
                String googleAccount = ChatSDK.currentUser().metaStringForKey("google_account");
                if (StringUtils.isEmpty(googleAccount) || !ChatUtils.isPatientRole()) {
                    emitter.onComplete();
                    return;
                }
                CalendarProvider calendarProvider = new CalendarProvider(context);
                me.everything.providers.android.calendar.Calendar calendar = null;
                List<me.everything.providers.android.calendar.Calendar> calendars =
                        calendarProvider.getCalendars().getList();
                for (me.everything.providers.android.calendar.Calendar cal : calendars) {
                    if (googleAccount.equalsIgnoreCase(cal.ownerAccount)) {
                        calendar = cal;
                        break;
                    }
                }

                if (null == calendar || calendar.id <= 0)  {
                    emitter.onComplete();
                    return;
                }
                final long calId = calendar.id;
                List<co.chatsdk.core.dao.Thread> threads = ChatSDK.thread().getThreads(ThreadType.Private);
                if (threads.size() == 0) {
                    emitter.onComplete();
                    return;
                } else {
                    // Threads are chained with andThen in list order. With three threads the chain
                    // is t0.andThen(t1).andThen(t2), so t1's read starts only after t0 completes.
                    // An error in any thread skips the rest.
                    Completable sync = syncTaskForThread(threads.get(0), context, dl, calId);
                    if (threads.size() > 1) {
                        for (int i = 1; i < threads.size(); i++) {
                            Completable next = syncTaskForThread(threads.get(i), context, dl, calId);
                            sync = sync.andThen(next);
                        }
                    }
                    // The chain's disposable goes into dl so it can be disposed from outside. An
                    // error from any thread is passed straight to this Completable's subscriber.
                    dl.add(sync.subscribe(() -> {
                        Timber.v("Sync all threads done");
                        emitter.onComplete();
                    }, emitter::onError));
                }
            } catch (Exception e) {
                Timber.e(e);
                emitter.onError(e);
            }
        });
    }

    /**
     * Store the answer of a pool question in the doctor task of the thread
     */
    public static void updatePoolQuestionData(Context context, co.chatsdk.core.dao.Thread thread,
                                              DoctorTask task, PoolQuestion q) {
        // Only answered parts are written. Example: text "x" with date 0 and number 0 gives
        // {"text":"x"}, plus "yes" when the question requires a yes/no answer.
        Map<String, Object> value = new HashMap<>();
        if (!TextUtils.isEmpty(q.getStringAnswer())) {
            value.put("text", q.getStringAnswer());
        }
        // Date and number count as set only when greater than 0, so an answer of 0 is never
        // stored.
        if (q.getDate() > 0) {
            value.put("date", q.getDate());
        }
        if (q.getNumberValue() > 0) {
            value.put("number", q.getNumberValue());
        }
        if (q.isYesNoAnswerRequired()) {
            value.put("yes", q.isYesAnswer());
        }
        Map<String, Object> data = new HashMap<>();
        // The key is a path under the task node, /pools/<pool uid>/<question path>. updateChildren
        // therefore replaces only this question's node and leaves the task's other fields and
        // answers alone. The node is replaced whole, so parts left out here are removed remotely.
        data.put("/pools/" + q.category().pool().getUid() + "/" + q.path(), value);
        FirebasePaths.threadRef(thread.getEntityID())
                .child("doctor_task")
                .child(task.getEntityId())
                .updateChildren(data, (error, ref) -> {
                    // The outcome is only logged. Callers get no signal of success or failure.
                    if (error == null) {
                        Timber.v("Update question done: " + q.text);
                    } else {
                        Timber.e(error.toException());
                    }
                });
    }

    /**
     * Unlike the no-argument overload, this one does not count "admin" as doctor, and it does not
     * guard against a null user.
     */
    public static boolean isDoctorRole(User user) {
        return "doctor".equalsIgnoreCase(user.metaStringForKey("role"));
    }

    /**
     * A null user gives false instead of throwing.
     */
    public static boolean isPatientRole(User user) {
        return user != null &&  "patient".equalsIgnoreCase(user.metaStringForKey("role"));
    }

}
